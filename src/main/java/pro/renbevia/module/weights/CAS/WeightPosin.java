/*
 * Reads a scale on a built-in serial port and reports each weight to the web view. start() runs
 * run() on a new thread, which opens the port at 9600 baud, 8 data bits, no parity, 1 stop bit.
 * run() hands the streams to a SendWeight task in continuous mode on AsyncTask's thread pool, so
 * it returns right away. stop() clears the flag shared with that task, which ends its reading
 * loop.
 */
package pro.renbevia.module.weights.CAS;

import android.content.Context;
import android.os.AsyncTask;

import com.posin.device.SerialPort;
import com.posin.device.SerialPortConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class WeightPosin implements Runnable {

    static Logger log = LoggerFactory.getLogger(WeightPosin.class);
    private Context context;
    private WebViewSender webViewSender;
    private InitComponents.Weight weight;

    public WeightPosin(WebViewSender webViewSender, InitComponents.Weight weight) {
        this.webViewSender = webViewSender;
        this.context = webViewSender.getContext();
        this.weight = weight;
    }

    private Thread worker;
    /**
     * Starts true so the task reads right away. Each start() replaces it with a fresh flag.
     */
    private volatile AtomicBoolean running = new AtomicBoolean(true);

    @Override
    public void run() {
        try {
            // The port name is the ro.escale.port system property, and weight.connection is the
            // fallback when that lookup yields nothing else.
            String s = getSystemProperty("ro.escale.port", weight.connection);
            log.info(s);
            SerialPortConfiguration sp = new SerialPortConfiguration();
            sp.port = s;
            sp.baudrate = 9600;
            sp.databits = 8;
            sp.stopbits = 1;
            sp.parity = 0;
            sp.flowControl = 0;
            SerialPort serialPort = SerialPort.open(sp, true);
            InputStream inputStream = serialPort.getInputStream();
            OutputStream outputStream = serialPort.getOutputStream();
            SendWeight sendWeight = new SendWeight();
            sendWeight.registerCallBack(new CallBack());
            // Arguments follow SendWeight's positional order: 0 selects continuous reading, and
            // running is the flag that stop() later clears.
            sendWeight.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputStream, outputStream, webViewSender, 0, running);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    /**
     * Calls android.os.SystemProperties.get(key, def) through reflection; any failure, such as a
     * missing class or method, returns def.
     */
    private static String getSystemProperty(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A fresh flag per start means stop() only affects the task started by the most recent
     * start().
     */
    public void start() {
        running = new AtomicBoolean(true);
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        running.set(false);
    }


}
