/*
 * Picks one scale driver from the weight settings by company, connection type and mode, starts it,
 * and later stops that same driver. start and stop walk the same nested switches, so a combination
 * that start ignores is also ignored by stop, and an empty company is handled as CAS. Each driver
 * field is created at most once per adapter: start skips a non-null field and stop does not clear
 * it. A later start on the same adapter therefore neither recreates nor restarts that driver.
 */
package pro.renbevia.module.weights;

import android.util.Log;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.module.weights.CAS.CASListenerSerial;
import pro.renbevia.module.weights.CAS.CASRequestSerial;
import pro.renbevia.module.weights.CAS.MyCasRequestSerial;
import pro.renbevia.module.weights.CAS.WeightPosin;
import pro.renbevia.module.weights.IKS.WeightIKSListenerUSB2;
import pro.renbevia.module.weights.IKS.WeightIKSRequestUSB2;

public class WeightAdapter {
    private CASRequestSerial CASRequestSerial;
    private CASListenerSerial CASListenerSerial;
    private WeightPosin weightPosin;
    private AxisUsb axisUsb;
    private WeightIKSRequestUSB2 weightIKSRequestUSB2;
    private WeightIKSListenerUSB2 weightIKSListenerUSB2;

    private MyCasRequestSerial myCasRequestSerial;
    private WebViewSender webViewSender;

    private InitComponents.Weight weight;

    public WeightAdapter(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.weight = weight;
    }

    public void start(){
        // A null weight makes start do nothing. Company, type and mode must be non-null, since a
        // switch on a null String throws NullPointerException.
        if(weight != null){
            switch (weight.getCompany()){
                // CAS supports usb in request or listener mode, plus a serial type that uses
                // WeightPosin whatever the mode is.
                case "cas": case "" :
                    switch (weight.type){
                        case "usb" :
                            switch (weight.mode){
                                case "request" :
                                    if(this.CASRequestSerial == null){
                                        this.CASRequestSerial = new CASRequestSerial(webViewSender, weight);
                                        CASRequestSerial.run();
                                    }
                                    break;
                                case "listener" :
                                    if(this.CASListenerSerial == null){
                                        Log.d("CASRequestSerial","CASRequestSerial");
                                        this.CASListenerSerial = new CASListenerSerial(webViewSender, weight);
                                        CASListenerSerial.run();
                                    }
                                    break;
                            }
                            break;
                        case "serial" :
                            if(this.weightPosin == null){
                                this.weightPosin = new WeightPosin(webViewSender, weight);
                                weightPosin.start();
                            }
                            break;
                    }
                    break;
                case "axis" :
                    switch (weight.type) {
                        case "usb" :
                            switch (weight.mode) {
                            // Both usb modes create the same AxisUsb, which receives the weight
                            // settings, mode included.
                            case "request" :
                            case "listener" :
                                if (this.axisUsb == null) {
                                    this.axisUsb = new AxisUsb(webViewSender, weight);
                                    axisUsb.start();
                                }
                            break;
                            }

                            break;
                    }
                    break;
                // IKS supports only usb, with a separate class for each mode.
                case "iks" :
                    switch (weight.type) {
                        case "usb" :
                            switch (weight.mode) {
                                case "request" :
                                    if (this.weightIKSRequestUSB2 == null) {
                                        this.weightIKSRequestUSB2 = new WeightIKSRequestUSB2(webViewSender, weight);
                                        weightIKSRequestUSB2.run();
                                    }
                                    break;
                                case "listener" :
                                    if (this.weightIKSListenerUSB2 == null) {
                                        this.weightIKSListenerUSB2 = new WeightIKSListenerUSB2(webViewSender, weight);
                                        weightIKSListenerUSB2.run();
                                    }
                                    break;
                                }
                            break;
                    }
                    break;
            }
        }
    }

    public void stop(){
        // stop reads the settings again, so it reaches the driver that start created only while
        // company, type and mode still hold the values used at start.
        if (weight == null) return;
        switch (weight.getCompany()){
            case "cas": case "":
                switch (weight.type){
                    case "usb" :
                        switch (weight.mode) {
                            case "request" :
                                if (this.CASRequestSerial != null) {
                                    CASRequestSerial.disconnect();
                                }
                                break;
                            case "listener" :
                                if (this.CASListenerSerial != null) {
                                    CASListenerSerial.disconnect();
                                }
                                break;
                        }
                        break;
                    // The serial driver is shut down with stop, while the CAS and IKS usb drivers
                    // use disconnect.
                    case "serial" :
                        if(this.weightPosin != null){
                            weightPosin.stop();
                        }
                        break;
                }
                break;
            case "axis":
                switch (weight.type) {
                    case "usb":
                        switch (weight.mode) {
                            case "request":
                            case "listener":
                                if (this.axisUsb != null) {
                                    axisUsb.stop();
                                }
                                break;
                        }

                        break;
                }
                break;
            case "iks":
                switch (weight.type) {
                    case "usb" :
                        switch (weight.mode) {
                            case "request" :
                                if (this.weightIKSRequestUSB2 != null) {
                                    weightIKSRequestUSB2.disconnect();
                                }
                                break;
                            case "listener" :
                                if (this.weightIKSListenerUSB2 != null) {
                                    weightIKSListenerUSB2.disconnect();
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }
}
