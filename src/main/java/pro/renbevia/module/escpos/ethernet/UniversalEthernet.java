/*
 * Sends print jobs to a network receipt printer over a socket. Each job runs on its own background
 * thread, so the caller returns at once. Both print methods open an EthernetPrinter to the
 * request's IP, write the init command, stream the content, write the cut command and close.
 * printImage sends a prerendered bitmap followed by any raw byte entries. printText walks the
 * request entries in order and turns text, byte and Base64 image entries into printer commands,
 * and asks ethernetImageBugFix, whose answer is cached per instance, whether to add pauses and
 * reconnects.
 */
package pro.renbevia.module.escpos.ethernet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.module.escpos.IPrinters;
import pro.renbevia.utils.Utils;

public class UniversalEthernet implements IPrinters {
    private static Logger log = LoggerFactory.getLogger(UniversalEthernet.class);
    /** Setting that names another printer port than 9100 (e.g. a stand-in's for runs). */
    public static final String PORT_PROPERTY = "escpos.ethernet.port";
    /**
     * One converter is shared by every job this instance starts, including jobs running at the
     * same time on separate threads.
     */
    private EscposToByte escposToByte = new EscposToByte();
    /**
     * Cached answer of ethernetImageBugFix: null until a text job first asks, then fixed for the
     * life of this instance.
     */
    private Boolean isEthernetImageBugFix = null;

    /**
     * Returns immediately; failures are never reported to the caller, only printed and logged.
     * hiData is captured by the runnable, so it must stay effectively final.
     */
    public void printImage(final Request request, HtmlImageData hiData) {

        new Thread(new Runnable() {
            public void run() {
                EthernetPrinter ePrinter=null;
                try {
                    String address = request.printer.ip;

                    Bitmap bitmap = hiData.getBitmap();
                    // Integer.getInteger reads the system property and falls back to 9100 when it
                    // is unset or not a valid integer.
                    ePrinter = new EthernetPrinter(address, Integer.getInteger(PORT_PROPERTY, 9100));
                    ePrinter.connect();
                    ePrinter.write(EscposToByte.init);
                    byte[] bcmd = escposToByte.bitmapToByte(bitmap, false, false);
                    ePrinter.write(bcmd); // вывод изображения
                    // After the image only entries of type byte are sent and every other type is
                    // skipped; a null type makes the switch throw, which ends the job through the
                    // catch below.
                    for (int i = 0, len = request.strings.length; i < len; i++) {
                        final Strings string = request.strings[i];
                        final String type = string.type;
                        switch (type) {
                            case "byte":
                                ePrinter.write(string.byteValue);
                                break;
                        }
                    }
                    ePrinter.write(EscposToByte.cmdcut);
                    ePrinter.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The connection is closed only if the EthernetPrinter was already constructed
                    // when the failure happened.
                    if(ePrinter != null) ePrinter.close();
                    log.error(e.toString());
                }
            }
        }).start();
    }

    /**
     * Also returns at once; entries are written in array order on the background thread, and types
     * other than text, byte and image produce no output.
     */
    public void printText(final Request request) {

        new Thread(new Runnable() {
            public void run() {
                EthernetPrinter ePrinter=null;
                try {

                    String address = request.printer.ip;
                    ePrinter = new EthernetPrinter(address, Integer.getInteger(PORT_PROPERTY, 9100));
                    ePrinter.connect();
                    ePrinter.write(EscposToByte.init);

                    for (int i = 0, len = request.strings.length; i < len; i++) {

                        final Strings string = request.strings[i];
                        final String type = string.type;

                        switch (type) {
                            case "text":
                                // On the affected model each text entry is preceded by a
                                // Utils.sleep(65) pause.
                                if (ethernetImageBugFix(request)) {
                                    Utils.sleep(65);
                                }
                                // A non-empty printer charset selects the four-argument
                                // textToByte; a null or empty charset uses the three-argument
                                // form.
                                if (request.printer.charset != null && !request.printer.charset.equals("")){
                                    String charset = request.printer.charset;
                                    ePrinter.write(escposToByte.textToByte(string.value, string.position, string.font, charset));
                                }else {
                                    ePrinter.write(escposToByte.textToByte(string.value, string.position, string.font));
                                }
                                break;
                            case "byte":
                                ePrinter.write(string.byteValue);
                                break;
                            case "image":
                                // On the affected model the connection is dropped and reopened
                                // with a pause before each image; the init command is not resent
                                // after reconnecting.
                                if(ethernetImageBugFix(request)){
                                    ePrinter.close();
                                    Utils.sleep(1000);
                                    ePrinter.connect();
                                }
                                // With no position no alignment command is written, so the
                                // previous alignment stays in effect; an unrecognised value falls
                                // back to center.
                                if(string.position != null){
                                    switch(string.position){
                                        case "left":
                                            ePrinter.write(EscposToByte.cmdleft);
                                            break;
                                        case "center":
                                            ePrinter.write(EscposToByte.cmdcenter);
                                            break;
                                        case "right":
                                            ePrinter.write(EscposToByte.cmdright);
                                            break;
                                        default: ePrinter.write(EscposToByte.cmdcenter);
                                    }
                                }

                                // Malformed Base64 makes Base64.decode throw
                                // IllegalArgumentException, ending the whole job through the
                                // catch, while bytes that decode but are not an image give a null
                                // bitmap and the entry is skipped.
                                final byte[] decode = Base64.decode(request.strings[i].value, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decode));

                                if(bitmap != null)
                                    ePrinter.write(escposToByte.bitmapToByte(bitmap,false, false));
                                break;
                        }
                    }
                    ePrinter.write(EscposToByte.cmdcut);
                    ePrinter.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    if(ePrinter != null) ePrinter.close();
                    log.error(e.toString());
                }
            }
        }).start();
    }

    // PosSector PSH58 needs a reconnect before images and a pause before text
    // when the receipt contains an image; the result is cached.
    private boolean ethernetImageBugFix(Request request) {
        // Once cached, the first request's answer is returned for every later request on this
        // instance, whatever printer that request names.
        if (isEthernetImageBugFix != null) return isEthernetImageBugFix;
        // Manufacturer and model must both be present and match case-insensitively; otherwise
        // false is cached.
        if(request.printer.manufacturer != null
                && request.printer.model != null
                && request.printer.manufacturer.equalsIgnoreCase("PosSector")
                && request.printer.model.equalsIgnoreCase("PSH58")){

            // Scanning starts at index 1, so for example entries [text, image] give true while
            // [image, text] give false.
            for (int i = 1, len = request.strings.length; i < len; i++)
                if (request.strings[i].type.equals("image")) {
                    isEthernetImageBugFix = true;
                    return true;
                }
        }
        isEthernetImageBugFix = false;
        return false;
    }

}
