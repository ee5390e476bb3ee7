/*
 * Prints images and text on the device's built-in printer through the remote AidlPrinter
 * interface. Each public print request runs once on its own Timer after a 500 ms delay, and the
 * timer is cancelled in a finally block so its thread ends. Text items are sent one at a time with
 * a font number mapped to a size, image items are decoded from Base64, and remote failures are
 * logged, not rethrown.
 */
package pro.renbevia.module.posTerminal.dralero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Base64;

import com.dralero.smartpos.aidl.printer.AidlPrinter;
import com.dralero.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.dralero.smartpos.aidl.printer.PrintDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pro.renbevia.R;
import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.IPrinters;

/**
 * Prints through the device taken from the static Dralero.manager, so a Dralero must already be
 * connected. Otherwise the call throws, the exception is only logged, and printDev stays null.
 */
public class DraleroPrinter implements IPrinters {
    private Activity activity;
    private AidlPrinter printDev = null;
    /**
     * One listener shared by every job; its methods are empty, so finish, error and out-of-paper
     * reports are ignored.
     */
    private AidlPrinterStateChangeListener callback = new PrinterCallback();

    public DraleroPrinter(Activity activity) {
        this.activity = activity;
        try {
            // Dralero.manager is read once here; if it is null the NullPointerException is caught,
            // and later calls on printDev then fail inside their own catch blocks.
            printDev = AidlPrinter.Stub.asInterface(Dralero.manager.getDevice(8195));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The printer is initialized 500 ms after construction on a timer thread, which
        // initPrinter then hands off to a new thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    initPrinter();
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
    }

    /**
     * Returns at once; the remote init runs on a fresh thread, so callers cannot tell when or
     * whether it finished.
     */
    public void initPrinter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printDev.initPrinter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * request is not used here; only the bitmap from hiData is printed.
     */
    @Override
    public void printImage(final Request request, final HtmlImageData hiData) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    printImage(hiData.getBitmap());
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
    }

    @Override
    public void printText(final Request request) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Items are handled in array order; a type other than image or text is
                    // skipped.
                    for (Strings item : request.strings) {
                        // A null type throws when the switch runs, the catch below logs it and the
                        // remaining items are not printed.
                        switch (item.type) {
                            case "image":
                                byte[] bitmapArray = Base64.decode(item.value, Base64.DEFAULT);
                                // decodeByteArray returns null for bytes that are not an image,
                                // and that null is passed on to the printer.
                                Bitmap img = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                                printImage(img);
                                break;
                            case "text":
                                List<PrintDataObject> listDataObjects = new ArrayList<>();
                                // Alignment stays LEFT when position is null or not one of left,
                                // center or right.
                                PrintDataObject.ALIGN ALIGNRIGHT = PrintDataObject.ALIGN.LEFT;
                                if (item.position != null) {
                                    switch (item.position) {
                                        case "left":
                                            ALIGNRIGHT = PrintDataObject.ALIGN.LEFT;
                                            break;
                                        case "center":
                                            ALIGNRIGHT = PrintDataObject.ALIGN.CENTER;
                                            break;
                                        case "right":
                                            ALIGNRIGHT = PrintDataObject.ALIGN.RIGHT;
                                            break;
                                    }
                                }

                                int fontSize = 8;
                                // Font 1 maps to 8, 2 to 12 and 3 to 16; any other value keeps 8.
                                switch (item.font) {
                                    case 1:
                                        fontSize = 8;
                                        break;
                                    case 2:
                                        fontSize = 12;
                                        break;
                                    case 3:
                                        fontSize = 16;
                                        break;
                                }

                                listDataObjects.add(new PrintDataObject(item.value, fontSize, false, ALIGNRIGHT));
                                // Each text item goes to the printer in its own call with a
                                // one-element list.
                                printText(listDataObjects);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cancelling the timer ends its non-daemon thread, which would otherwise stay
                    // alive after the single task.
                    timer.cancel();
                }
            }
        }, 500);
    }

    public void printImage(Bitmap image) {
        try {
            // The bitmap and the shared callback go to printBmpFast; a RemoteException or a null
            // printDev is only logged.
            printDev.printBmpFast(image, 1, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printText(List<PrintDataObject> listDataObjects) {
        try {
            printDev.printText(listDataObjects, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PrinterCallback extends AidlPrinterStateChangeListener.Stub {
        @Override
        public void onPrintFinish() throws RemoteException {
        }

        @Override
        public void onPrintError(int error) throws RemoteException {
        }

        @Override
        public void onPrintOutOfPaper() throws RemoteException {
        }
    }

    /**
     * Prints the bundled renbevia_lcd_128x40 drawable, with no request data involved.
     */
    public void printImage() {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.renbevia_lcd_128x40);
            printDev.printBmpFast(bitmap, 1, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
