/*
 * Drives a two-line USB customer display through USBAdapter2 by writing raw bytes. start shows the
 * logo after a short delay. sendJson turns an order event (add, pay or clean) into two text lines
 * and sends them. After a payment, a one-shot timer puts the logo back. The logoTimer field links
 * the two: each new sendJson cancels any logo timer still pending from a payment.
 */
package pro.renbevia.module.custumerDisplay.lcd.TC_TOUCH_D1;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdData;
import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;
import pro.renbevia.module.custumerDisplay.lcd.LcdDisplayImpl;
import pro.renbevia.module.escpos.usb.universal.USBAdapter2;

public class TcTouchD1LcdDisplay implements LcdDisplayImpl {
    public static final byte[] INIT = {0x1b, 0x40};
    public static final byte[] RU = {0x1B, 0x52};

    static Logger log = LoggerFactory.getLogger(TcTouchD1LcdDisplay.class);

    private USBAdapter2 usbAdapter;
    private UsbDevice usbDevice;
    private Activity activity;
    private LcdDisplay lcdDisplay;
    private Gson gson;
    private Timer logoTimer;

    public TcTouchD1LcdDisplay(Activity activity, LcdDisplay lcdDisplay) {

        this.activity = activity;
        this.lcdDisplay = lcdDisplay;
        gson = new Gson();

        // The adapter looks up the device from the configured deviceConn string, and every later
        // write goes through this adapter.
        usbAdapter = new USBAdapter2(activity);
        usbDevice = usbAdapter.setDevice(lcdDisplay.deviceConn);
    }

    @Override
    public void start() {

        // This one-shot timer fires once after 500 ms and then cancels itself, so its thread ends.
        Timer mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                displayLogo();
                log.debug("displayLogo");
                mTimer.cancel();
            }
        };
        mTimer.schedule(mTimerTask, 500);
    }

    @Override
    public void stop() {
        destroy();
    }

    @Override
    public void sendJson(String params) {
        // This stops a logo timer still pending from an earlier "pay" from clearing the lines
        // written now.
        if (logoTimer != null) {
            logoTimer.cancel();
        }

        LcdData lcdData = gson.fromJson(params, LcdData.class);

        String line1;
        String line2;

        String orderStatus = lcdData.getOrderStatus();
        String currency = lcdDisplay.currency;
        String sumStr = lcdDisplay.sumStr;
        String sumTitle;
        String changeStr = lcdDisplay.changeStr;

        // Numbers get two decimals in the English locale, so the decimal point is always a dot:
        // "12.5" becomes "12.50". A null or non-numeric field throws before anything is sent.
        String sum = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getSum()));
        String price = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getPrice()));
        String change = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(lcdData.getChange()));

        String productName = lcdData.getProduct();
        lcdData.getWeight();
        String measureUnit = lcdData.getUnit();
        String count = lcdData.getCount();

        // A null status throws a NullPointerException. Any status other than add, pay or clean
        // changes nothing on the display.
        switch (orderStatus) {
            case "add":

                sumTitle = sumStr;

                if (count != null && !count.equals("")) {
                    measureUnit.equals("pcs");
                }

                //first line
                if (productName.length() > 6) {

                    String name = productName.substring(0, 6) + ".. ";
                    line1 = name + price;
                } else {
                    line1 = productName + ": " + price;
                }
                //end first line
                //sum  line
                line2 = sumTitle + ": " + sum;


                send(line1, line2);

                break;
            case "pay":
                // With sumStr "Total", changeStr "Change" and currency "$", a sum of 25 and change
                // of 5 give "Total: 25.00$" and "Change: 5.00$".
                line1 = sumStr + ": ";
                line1 = line1 + sum + currency;
                line2 = changeStr + ": ";
                line2 = line2 + change + currency;
                send(line1, line2);

                // The last payment lines stay on screen for 5 seconds, then the logo comes back.
                // The timer is stored so that the next sendJson can cancel it.
                Timer mTimer = new Timer();
                TimerTask mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        displayLogo();
                        mTimer.cancel();
                    }
                };
                logoTimer = mTimer;
                mTimer.schedule(mTimerTask, 5000);

                break;
            case "clean":
                displayLogo();
                break;
        }
    }

    @Override
    public void send(String dataOut) {
        // dataOut is ignored; the method always writes the same fixed four-byte sequence.
        byte[] bytesOut = {0x02, 0x05, 0x44, 0x03};
        usbAdapter.send(bytesOut);
    }

    /**
     * Clears the display (INIT) and writes the two lines, the second after CR LF.
     */
    @Override
    public void send(String line1, String line2) {
        usbAdapter.send(INIT);
        // The text is encoded as cp1251 (Windows Cyrillic), so Cyrillic characters arrive as
        // single bytes.
        usbAdapter.send((line1 + "\r\n" + line2).getBytes(Charset.forName("cp1251")));
    }


    public void destroy() {

    }

    /**
     * Clears the lines, leaving the display's own start screen.
     */
    public void displayLogo() {
        usbAdapter.send(INIT);
    }

}
