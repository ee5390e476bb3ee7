/*
 * Prints through the device library's Printer and CashDrawer classes, synchronously on the
 * caller's thread. Each call opens the printer, kicks both drawer pins, writes commands to the
 * printer's output stream and closes the printer in finally. Any failure is printed and rethrown
 * wrapped in a RuntimeException, so callers see errors. printImage prints a prerendered bitmap
 * centered. printText walks the request entries and cuts each image into horizontal slices of a
 * configurable height before converting every slice.
 */
package pro.renbevia.module.escpos.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.posin.device.CashDrawer;
import com.posin.device.Printer;

import java.io.OutputStream;
import java.util.ArrayList;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.module.escpos.IPrinters;

public class Posin implements IPrinters {
    private static final byte[] CMD_INIT = {0x1B, 0x40};
    private static final byte[] CMD_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    private static final byte[] CMD_FEED_AND_CUT = {0xA, 0xA, 0x1D, 0x56, 0x01};
    private static final byte[] CMD_CUT = {0x1D, 0x56, 0x01};
    /**
     * One converter reused by both print methods and across calls.
     */
    private EscposToByte escposToByte = new EscposToByte();

    /**
     * The bitmap is converted before the drawer is kicked, so a conversion failure leaves the
     * drawer shut; init is sent again after the cut.
     */
    @Override
    public void printImage(Request request, HtmlImageData hiData) {
        Printer mPrinter = null;
        try {
            mPrinter = Printer.newInstance();
            CashDrawer mCashDrawer = CashDrawer.newInstance();
            OutputStream outputStream = mPrinter.getOutputStream();
            Bitmap bitmap = hiData.getBitmap();
            byte[] bcmd = escposToByte.bitmapToByte(bitmap, false, false);
            mCashDrawer.kickOutPin2(255);
            mCashDrawer.kickOutPin5(255);
            outputStream.write(CMD_INIT);
            outputStream.write(CMD_ALIGN_CENTER);
            outputStream.write(bcmd);
            outputStream.write(CMD_CUT);
            outputStream.write(CMD_INIT);

        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (mPrinter != null) {
                mPrinter.close();
            }
        }
    }

    /**
     * Unlike printImage, no init command is written before the entries; qr and unrecognised types
     * produce no output.
     */
    @Override
    public void printText(Request request) {

        Printer mPrinter = null;
        try {
            mPrinter = Printer.newInstance();
            CashDrawer mCashDrawer = CashDrawer.newInstance();
            OutputStream outputStream = mPrinter.getOutputStream();
            mCashDrawer.kickOutPin2(255);
            mCashDrawer.kickOutPin5(255);
            int len = request.strings.length;
            for (int i = 0; i < len; i++) {
                final Strings string = request.strings[i];
                final String type = string.type;

                switch (type) {
                    case "text":
                        if (request.printer.charset != null && !request.printer.charset.equals("")){
                            String charset = request.printer.charset;
                            outputStream.write(escposToByte.textToByte(string.value, string.position, string.font, charset));
                        }else {
                            outputStream.write(escposToByte.textToByte(string.value, string.position, string.font));
                        }
                        break;
                    case "qr":
                        break;
                    case "byte":
                        outputStream.write(string.byteValue);
                        break;
                    case "image":
                        ArrayList<byte[]> bcmd = new ArrayList<byte[]>();
                        // Slice height defaults to 100 rows and a positive buffer value overrides
                        // it; parseInt throws on a null or non-numeric buffer, aborting the job
                        // via the catch, while zero or negative keeps 100.
                        int PHOTO_SIZE = 100;
                        if (Integer.parseInt(request.printer.buffer) > 0) {
                            PHOTO_SIZE = Integer.parseInt(request.printer.buffer);
                        }
                        if (string.position != null) {
                            switch (string.position) {
                                case "left":
                                    outputStream.write(EscposToByte.cmdleft);
                                    break;
                                case "center":
                                    outputStream.write(EscposToByte.cmdcenter);
                                    break;
                                case "right":
                                    outputStream.write(EscposToByte.cmdright);
                                    break;
                                default:
                                    outputStream.write(EscposToByte.cmdcenter);
                            }
                        }

                        // decodeByteArray returns null for bytes it cannot decode, and that entry
                        // then prints nothing beyond its alignment command.
                        final byte[] decode = Base64.decode(request.strings[i].value, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                        if (bitmap != null) {
                            // parallel must be non-null; with "1" every slice is converted and
                            // held in bcmd before any is written, and any other value writes each
                            // slice as soon as it is converted, with the same slices in the same
                            // order.
                            if(request.printer.parallel.equals("1")) {
                                // Example: height 250 with PHOTO_SIZE 100 gives size 2 and last
                                // 50, so full slices start at rows 0 and 100, then a 50-row
                                // remainder starts at row 200.
                                int size = bitmap.getHeight() / PHOTO_SIZE;
                                int last = bitmap.getHeight() % PHOTO_SIZE;
                                int counter = 0;

                                for (int t = 0; t < size; t++) {
                                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, counter, bitmap.getWidth(), PHOTO_SIZE);
                                    bcmd.add(escposToByte.bitmapToByte(createBitmap, false, false));
                                    counter += PHOTO_SIZE;
                                }
                                if (last > 0) {
                                    // The remainder starts at height minus last, which equals
                                    // counter after the loop, so slices neither overlap nor leave
                                    // gaps.
                                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - last, bitmap.getWidth(), last);
                                    bcmd.add(escposToByte.bitmapToByte(createBitmap, false, false));
                                }
                                for (byte[] dto : bcmd)
                                    outputStream.write(dto);

                            }else if(!request.printer.parallel.equals("1")) {
                                int size = bitmap.getHeight() / PHOTO_SIZE;
                                int last = bitmap.getHeight() % PHOTO_SIZE;
                                int counter = 0;

                                for (int t = 0; t < size; t++) {
                                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, counter, bitmap.getWidth(), PHOTO_SIZE);
                                    outputStream.write(escposToByte.bitmapToByte(createBitmap, false, false));
                                    counter += PHOTO_SIZE;
                                }
                                if (last > 0) {
                                    Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - last, bitmap.getWidth(), last);
                                    outputStream.write(escposToByte.bitmapToByte(createBitmap, false, false));
                                }
                            }
                        }
                        break;
                }
            }
            // A single cut follows all entries; unlike printImage no init is sent after it.
            outputStream.write(EscposToByte.cmdcut);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (mPrinter != null) {
                mPrinter.close();
            }
        }

    }
}
