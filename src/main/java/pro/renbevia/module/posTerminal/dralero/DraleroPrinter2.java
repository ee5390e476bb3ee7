/*
 * Prints images and text on the built-in printer, binding to the manager service itself instead of
 * relying on Dralero's static field. Binding starts in the constructor; once onServiceConnected
 * delivers the manager, the printer device is fetched into printDev. Each print request waits 500
 * ms on a one-shot Timer, then calls init and the print one after the other on that same thread.
 * While printDev is still null, init and print calls do nothing.
 */
package pro.renbevia.module.posTerminal.dralero;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.smartpos.aidl.printer.AidlPrinter;
import com.dralero.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.dralero.smartpos.aidl.printer.PrintDataObject;
import com.dralero.smartpos.aidl.sys.AidlDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pro.renbevia.R;
import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.IPrinters;

public class DraleroPrinter2 implements IPrinters {
    private Activity activity;
    private AidlPrinter printDev = null;
    /**
     * Shared by every job; its empty methods mean finish, error and out-of-paper reports are
     * dropped.
     */
    private AidlPrinterStateChangeListener callback = new PrinterCallback();
    /**
     * Held only by this instance; set and cleared by conn's callbacks.
     */
    private AidlDeviceManager manager;

    public DraleroPrinter2(Activity activity) {
        this.activity = activity;
        bindService();
        // The only scheduled task cancels the timer, so after 500 ms its thread ends without other
        // work.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, 500);
    }

    /**
     * Runs from the constructor; conn is already assigned because field initializers run before
     * the constructor body.
     */
    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.dralero.smartposservice");
        intent.setAction("com.dralero.smartpos.service.MANAGER_SERVICE");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        UnbindOnDestroy.register(activity, conn);
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            manager = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread after binding completes; the printer handle is fetched right
            // here, so printDev becomes usable only from this point.
            manager = AidlDeviceManager.Stub.asInterface(service);
            if (null != manager) {
                try {
                    // A failed remote getDevice is logged and printDev stays null, which turns
                    // later prints into no-ops.
                    printDev = AidlPrinter.Stub.asInterface(manager.getDevice(8195));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Public variant that runs the same init on a new thread and returns immediately.
     */
    public void initPrinter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initPrinterNow();
            }
        }).start();
    }

    private void initPrinterNow() {
        try {
            // Guard so that calls made before the service has connected are skipped instead of
            // throwing.
            if (printDev != null) {
                printDev.initPrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printImage(final Request request, final HtmlImageData hiData) {
        // Init runs on the timer thread after a 500 ms delay, right before the print.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    initPrinterNow();
                    // request is ignored; only hiData's bitmap reaches the printer.
                    printImage(hiData.getBitmap());
                } finally {
                    timer.cancel();
                }
            }
        }, 500);
    }

    @Override
    public void printText(final Request request) {
        // Init runs on the timer thread after a 500 ms delay, right before the print.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    initPrinterNow();
                    // All text items are collected into this one list and sent in a single
                    // printText call after the loop.
                    List<PrintDataObject> listDataObjects = new ArrayList<>();
                    for (Strings item : request.strings) {
                        // Only text is handled; image and any other type are skipped, and a null
                        // type throws, which the catch logs, so nothing is printed.
                        switch (item.type) {
                            case "text":
                                // Stays LEFT when position is null or not left, center or right.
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
                                // Example: font 2 gives size 12; fonts other than 1, 2 or 3 keep
                                // the default 8.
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
                                break;
                        }
                    }
                    // Called even when no text items were found, so the printer can receive an
                    // empty list.
                    printText(listDataObjects);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Ends the timer's thread once the single run is over.
                    timer.cancel();
                }
            }
        }, 500);
    }

    /**
     * Skips silently while printDev is null; remote errors are logged.
     */
    public void printImage(Bitmap image) {
        try {
            if (printDev != null) {
                printDev.printBmpFast(image, 1, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void printText(List<PrintDataObject> listDataObjects) {
        try {
            if (printDev != null) {
                printDev.printText(listDataObjects, callback);
            }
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
     * Prints the bundled renbevia_lcd_128x40 drawable; the resource is decoded only when printDev
     * exists.
     */
    public void printImage() {
        try {
            if (printDev != null) {
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.renbevia_lcd_128x40);
                printDev.printBmpFast(bitmap, 1, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
