/*
 * Prints receipts through a printer service reached over an Android binding to IWoyouService.
 * printImage prints one bitmap, and printText walks a list of typed entries. Each call wraps its
 * printer commands in a TimerTask and hands it to submitJob. If the service is not bound yet,
 * submitJob holds the job in pendingJobs, and onServiceConnected later starts it; otherwise the
 * job runs on its own one-shot Timer. woyouService is shared state: the connection callbacks write
 * it, and job threads read it.
 */
package pro.renbevia.module.escpos.bluetooth.sunmi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.model.requestDataObjects.printer.Strings;
import pro.renbevia.module.escpos.EscposToByte;
import pro.renbevia.module.escpos.IPrinters;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class Sunmi implements IPrinters {
    /**
     * Set when the service connects and cleared when it disconnects; jobs read it on timer
     * threads, so each job checks it again before using it.
     */
    private IWoyouService woyouService;
    private Activity activity;
    // Jobs submitted before the service connected; started from onServiceConnected.
    private final List<TimerTask> pendingJobs = new ArrayList<>();

    public Sunmi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs on every print call made while woyouService is null, so several bind requests can go
     * out before the first connection arrives; any exception is only printed.
     */
    private void init() {
        try {

            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            activity.bindService(intent, connService, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The connect callback assigns the service and drains the queue under the same lock that
     * submitJob uses. A job is therefore either added before the drain or sees the non-null
     * service afterwards, and none can slip between the check and the add.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs without the lock; jobs submitted after it are queued again until the next
            // connection.
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (pendingJobs) {
                woyouService = IWoyouService.Stub.asInterface(service);
                for (TimerTask job : pendingJobs) {
                    // Queued jobs start at once with no delay, whatever delay they were submitted
                    // with.
                    startJob(job, 0);
                }
                pendingJobs.clear();
            }
        }
    };

    /**
     * The null check and the enqueue must happen together under the lock; otherwise a connect in
     * between would leave the job queued forever.
     */
    private void submitJob(final TimerTask job, long delay) {
        synchronized (pendingJobs) {
            if (woyouService == null) {
                pendingJobs.add(job);
                return;
            }
        }
        // Scheduling happens outside the lock, since it only needs the job and the delay.
        startJob(job, delay);
    }

    private void startJob(final TimerTask job, long delay) {
        // Each job gets its own Timer thread, so jobs from separate calls may run at the same
        // time. The cancel in finally ends that thread even if the job throws.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delay);
    }

    @Override
    public void printImage(Request request, HtmlImageData hiData) {
        // 0 when already bound; otherwise 500 ms. If the service is not connected yet, the job is
        // held until it connects.
        int delay = 0;
        // Unsynchronized read. On the first call the service is null, so init is called, delay
        // becomes 500, and the job is usually queued and later run at 0 ms after connect. If the
        // connection lands before submitJob checks, the job runs 500 ms later instead.
        if (woyouService == null) {
            init();
            // give the service time to bind before printing
            delay = 500;
        }
        submitJob(new TimerTask() {
            @Override
            public void run() {
                // The service may have disconnected between scheduling and running; in that case
                // the job silently does nothing.
                if (woyouService != null) {
                    // The drawer command has its own try, so a failure there still lets printing
                    // go ahead.
                    try {
                        woyouService.openDrawer(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        woyouService.printerInit(null);
                        // Alignment 1 is center, matching the left/center/right mapping of 0/1/2
                        // used in printText.
                        woyouService.setAlignment(1,null);
                        woyouService.printBitmap(hiData.getBitmap(),null);
                        woyouService.lineWrap(1,null);
                        // Cutting is guarded separately so a cut failure is only logged after the
                        // bitmap and line feed are sent.
                        try {
                            woyouService.cutPaper(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delay);
    }

    @Override
    public void printText(Request request) {
        int delay = 0;
        if (woyouService == null) {
            init();
            // give the service time to bind before printing
            delay = 500;
        }
        submitJob(new TimerTask() {
            @Override
            public void run() {
                if (woyouService != null) {
                    EscposToByte esc = new EscposToByte();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        woyouService.openDrawer(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        woyouService.printerInit(null);
                        // Entries print in list order. An exception inside the loop jumps to the
                        // outer catch, which skips the remaining entries, the final line wrap and
                        // the cut.
                        for (Strings data : request.strings) {
                            switch (data.type) {
                                case "text":
                                    // A null or unmatched position leaves the alignment set by an
                                    // earlier entry.
                                    if(data.position != null){
                                        switch (data.position){
                                            case "left": woyouService.setAlignment(0,null); break;
                                            case "center": woyouService.setAlignment(1,null); break;
                                            case "right": woyouService.setAlignment(2,null); break;
                                        }
                                    }
                                    woyouService.setFontName("gh",null);
                                    // Font values other than 1, 2 or 3 keep the previous size.
                                    switch (data.font){
                                        case 1:
                                            woyouService.setFontSize(24,null); break;
                                        case 2:
                                            woyouService.setFontSize(30,null); break;
                                        case 3:
                                            woyouService.setFontSize(47,null); break;
                                    }
                                    woyouService.printText(data.value,null);
                                    // Each text entry ends its own line.
                                    woyouService.printText("\n",null);
                                    break;
                                case "image":
                                    if(data.position != null){
                                        switch (data.position){
                                            case "left": woyouService.setAlignment(0,null); break;
                                            case "center": woyouService.setAlignment(1,null); break;
                                            case "right": woyouService.setAlignment(2,null); break;
                                            // Unlike text, an unknown image position falls back to
                                            // center, but a null position still keeps the earlier
                                            // alignment.
                                            default: woyouService.setAlignment(1,null); break;
                                        }
                                    }
                                    // The value is expected to be Base64 image data; BitmapFactory
                                    // returns null for bytes it cannot decode.
                                    byte[] decodedString = Base64.decode(data.value, Base64.DEFAULT);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    woyouService.printBitmap(decodedByte,null);
                                    break;
                                // Byte entries produce no output.
                                case "byte":
                                    break;
                                case "qr":
                                    // QR entries force center alignment, which carries over to
                                    // later entries that have no position.
                                    woyouService.setAlignment(1,null);
                                    woyouService.printQRCode(data.value,10,3,null);
                                    break;
                            }
                        }
                        // One line feed follows the last entry, then the paper is cut.
                        woyouService.lineWrap(1,null);
                        try {
                            woyouService.cutPaper(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delay);
    }
}
