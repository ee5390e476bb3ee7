/*
 * Prints a Request on the USB printer named by request.printer.connection. Each entry of
 * request.strings becomes ESC/POS bytes from EscposToByte and is written through USBAdapter2. Both
 * print methods start a new thread and return at once, so callers get no result or error back.
 * Each job creates its own adapter, and every send in it opens and closes the device again.
 * printImage sends a prepared bitmap plus raw byte entries. printText handles text, raw bytes, QR
 * codes and base64 images. Both finish with the cut command.
 */
package pro.renbevia.module.escpos.usb.universal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.module.escpos.IPrinters;

@SuppressWarnings("All")
public class UniversalUSB2 implements IPrinters {
    private static Logger log = LoggerFactory.getLogger(UniversalUSB2.class);
    /**
     * Shared converter used only by printImage. printText makes its own instance.
     */
    private EscposToByte escposToByte;
    /**
     * Passed to USBAdapter2 as its Context.
     */
    private Activity activity;

    public UniversalUSB2(Activity activity) {
        this.escposToByte = new EscposToByte();
        this.activity = activity;
    }

    @Override
    public void printImage(final Request request, final HtmlImageData hiData) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                USBAdapter2 mUSBAdapter = new USBAdapter2(activity);
                Bitmap bitmap = hiData.getBitmap();
                // Returns without waiting for the user, so the sends below can run before access
                // is granted.
                mUSBAdapter.setDevice(request.printer.connection);
                // init is sent first so the printer starts each job from its default state.
                mUSBAdapter.send(EscposToByte.init);
                mUSBAdapter.send(escposToByte.bitmapToByte(bitmap, false, false));
                for (Strings string : request.strings) {
                    switch (string.type) {
                        // Only "byte" entries are sent here. "text", "qr" and any other type are
                        // skipped.
                        case "text":
                            break;
                        case "byte":
                            mUSBAdapter.send(string.byteValue);
                            break;
                        case "qr":
                            break;
                        default:
                            break;
                    }
                }
                // Cut comes after all content so the whole ticket is on the paper before it is
                // cut.
                mUSBAdapter.send(EscposToByte.cmdcut);
          }
        });
        thread.start();
      return;
    }

    @Override
    public void printText(final Request request) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EscposToByte escPos = new EscposToByte();
                    USBAdapter2 mUSBAdapter = new USBAdapter2(activity);
                    mUSBAdapter.setDevice(request.printer.connection);

                    for (int i = 0; i < request.strings.length; i++) {
                        switch (request.strings[i].type) {
                            case "text":
                                // A non-empty charset selects the four-argument textToByte with
                                // that encoding. Null or "" falls back to the three-argument
                                // version.
                                if (request.printer.charset != null && !request.printer.charset.equals("")) {
                                    String encoding = request.printer.charset;
                                    mUSBAdapter.send(escPos.textToByte(request.strings[i].value, request.strings[i].position, request.strings[i].font, encoding));
                                } else {
                                    mUSBAdapter.send(escPos.textToByte(request.strings[i].value, request.strings[i].position, request.strings[i].font));
                                }
                                break;
                            case "byte":
                                mUSBAdapter.send(request.strings[i].byteValue);
                                break;
                            case "qr":
                                // "left", "center" and "right" pick that alignment. Null or any
                                // other value centres the QR code.
                                if (request.strings[i].position != null) {
                                    switch (request.strings[i].position) {
                                        case "left":
                                            mUSBAdapter.send(EscposToByte.cmdleft);
                                            break;
                                        case "center":
                                            mUSBAdapter.send(EscposToByte.cmdcenter);
                                            break;
                                        case "right":
                                            mUSBAdapter.send(EscposToByte.cmdright);
                                            break;
                                        default:
                                            mUSBAdapter.send(EscposToByte.cmdcenter);
                                            break;
                                    }
                                } else {
                                    mUSBAdapter.send(EscposToByte.cmdcenter);
                                }
                                // qrToByte2 returns a list of command arrays, and each array is
                                // sent as its own write.
                                byte[][] data = escPos.qrToByte2(49, request.strings[i].value, request.strings[i].size).toArray(new byte[0][]);
                                for (byte[] arr : data) {
                                    mUSBAdapter.send(arr);
                                }
                                break;
                            case "image":
                                // Unlike qr, a null position sends no alignment command at all.
                                if (request.strings[i].position != null) {
                                    switch (request.strings[i].position) {
                                        case "left":
                                            mUSBAdapter.send(EscposToByte.cmdleft);
                                            break;
                                        case "center":
                                            mUSBAdapter.send(EscposToByte.cmdcenter);
                                            break;
                                        case "right":
                                            mUSBAdapter.send(EscposToByte.cmdright);
                                            break;
                                        default:
                                            mUSBAdapter.send(EscposToByte.cmdcenter);
                                            break;
                                    }
                                }
                                // Base64.decode throws on malformed input. The catch below then
                                // ends the whole job, and the cut is never sent.
                                byte[] decodedString=Base64.decode(request.strings[i].value,Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                // decodeByteArray returns null when the bytes are not a readable
                                // image. That entry is then skipped without any log.
                                if (bitmap !=null) {
                                    byte[] image = escPos.bitmapToByte(bitmap, false, false);
                                    mUSBAdapter.send(image);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Cut is sent only after every entry has been processed without an exception.
                    mUSBAdapter.send(EscposToByte.cmdcut);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e.toString());
                }
            }
        });
        thread.start();
    }
}
