/*
 * Drives a customer-facing LCD through a remote service that it reaches by binding to another
 * package over AIDL. The constructor starts the bind, and the connection callback stores the
 * service stub in woyouService. Every display method checks that field and does nothing while it
 * is null. sendJson parses an order message and, by its status, shows either two lines of text or
 * the logo. A "pay" message schedules a return to the logo after five seconds, and logoTimer lets
 * the next message cancel that return. stop unbinds the service.
 */
package pro.renbevia.module.custumerDisplay.lcd.sunmi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.google.gson.Gson;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdData;
import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;
import pro.renbevia.module.custumerDisplay.lcd.LcdDisplayImpl;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiLcdDisplay implements LcdDisplayImpl {

    static Logger log = LoggerFactory.getLogger(SunmiLcdDisplay.class);
    private Activity activity;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; calls made in those
     * windows do nothing.
     */
    private IWoyouService woyouService;
    private Gson gson;
    private LcdDisplay lcdDisplay;
    /**
     * Holds the pending return-to-logo timer from the last "pay" message so that sendJson can
     * cancel it.
     */
    private Timer logoTimer;
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                woyouService = IWoyouService.Stub.asInterface(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public SunmiLcdDisplay(Activity activity, LcdDisplay lcdDisplay) {
        this.activity = activity;
        this.lcdDisplay = lcdDisplay;
        gson = new Gson();
        try {
            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            // Binding is asynchronous, so woyouService is still null when the constructor returns;
            // a failure to bind is only printed.
            activity.bindService(intent, connService, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        final Timer timer = new Timer();
        // The logo waits 500 ms to give the bind time to connect; if it still has not, displayLogo
        // does nothing and no retry is made.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SunmiLcdDisplay.this.displayLogo();
                log.debug("displayLogo");
                timer.cancel();
            }
        }, 500);
    }

    public void destroy() {
        activity.unbindService(connService);
    }

    public void displayLogo() {
        if (woyouService != null) {
            try {
                woyouService.sendLCDCommand(1);
                byte[] data;
                Bitmap bitmap;
                String bmp = lcdDisplay.logo;

                // With no logo configured, the bundled 128x40 drawable is used; otherwise the logo
                // is a Base64 image decoded with default flags.
                if (bmp == null || bmp.equals("")) {
                    bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.renbevia_lcd_128x40);
                } else {
                    data = Base64.decode(bmp, 0);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }

                // BitmapFactory returns null for data it cannot decode, and in that case nothing
                // is sent.
                if (bitmap != null) {
                    // Only images smaller in both dimensions are stretched to 128x40: a 64x20
                    // image becomes 128x40, while a 200x30 one is sent unchanged.
                    if (bitmap.getWidth() < 128 && bitmap.getHeight() < 40) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 128, 40, false);
                    }
                    woyouService.sendLCDBitmap(bitmap, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(String string) {
        if (woyouService != null) {
            try {
                woyouService.sendLCDString(string, null);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(String string1, String string2) {
        if (woyouService != null) {
            try {
                woyouService.sendLCDDoubleString(string1, string2, null);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendJson(String data) {
        // Cancelling first stops a logo scheduled by an earlier "pay" from overwriting what this
        // message shows.
        if (logoTimer != null) {
            logoTimer.cancel();
        }
        LcdData lcdData = gson.fromJson(data, LcdData.class);
        String status = lcdData.getOrderStatus();
        String v = lcdDisplay.currency;
        String sum = lcdDisplay.sumStr;
        String ch = lcdDisplay.changeStr;
        // Locale.ENGLISH keeps the dot as the decimal separator, so "3.456" becomes "3.46". A sum,
        // price or change that is null or not numeric throws here, before anything is shown.
        String sumText = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getSum()));
        String priceText = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getPrice()));
        String changeText = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getChange()));
        String title = lcdData.getProduct();
        lcdData.getWeight();
        String unit = lcdData.getUnit();
        String count = lcdData.getCount();
        switch (status) {
            case "pay":
                // The top line shows the total and the bottom line the change, each followed by
                // the currency text.
                send(sum + ": " + sumText +v, ch + ": " + changeText+v);
                final Timer timer = new Timer();
                logoTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SunmiLcdDisplay.this.displayLogo();
                        timer.cancel();
                    }
                }, 5000);
                break;
            case "clean":
                displayLogo();
                break;
            case "add":
                if (count != null && !count.equals("")) {
                    if (unit.equals("pcs")) {
                    }
                }
                // Long product names are cut to six characters: "Chocolate" priced 12.5 shows
                // "Chocol.. 12.50" above the running total.
                if (title.length() > 6) {
                    send(title.substring(0, 6) + ".. " + priceText, sum + ": " + sumText);
                } else {
                    send(title + ": " + priceText, sum + ": " + sumText);
                }
                break;
        }
    }

    @Override
    public void stop() {
        destroy();
    }
}
