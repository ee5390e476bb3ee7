/*
 * Picks a concrete LCD customer-display driver from the configured driver type and passes every
 * display call on to it. start builds the chosen driver on its first call and starts it. All other
 * methods only delegate, so start has to run before them.
 */
package pro.renbevia.module.custumerDisplay.lcd;

import android.app.Activity;

import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;
import pro.renbevia.module.custumerDisplay.lcd.TC_TOUCH_D1.TcTouchD1LcdDisplay;
import pro.renbevia.module.custumerDisplay.lcd.sunmi.SunmiLcdDisplay;

public class LcdDisplayAdapter implements LcdDisplayImpl {

    private Activity activity;
    private LcdDisplay lcdDisplay;
    private LcdDisplayImpl lcdDisplayImpl;

    public LcdDisplayAdapter(Activity activity, LcdDisplay lcdDisplay) {
        this.activity = activity;
        this.lcdDisplay = lcdDisplay;
    }

    @Override
    public void start() {
        // A null config, or a driver type other than "tc-touch-d1" or "sunmi", leaves no driver.
        // Later calls keep the first driver and do not start it again.
        if (lcdDisplay != null)
            switch (lcdDisplay.lcdDriverType) {
                case "tc-touch-d1":
                    if (lcdDisplayImpl == null) {
                        lcdDisplayImpl = new TcTouchD1LcdDisplay(activity, lcdDisplay);
                        lcdDisplayImpl.start();
                    }
                    break;
                case "sunmi":
                    if (lcdDisplayImpl == null) {
                        lcdDisplayImpl = new SunmiLcdDisplay(activity, lcdDisplay);
                        lcdDisplayImpl.start();
                    }
                    break;
            }
    }

    @Override
    public void stop() {
        // Needs a driver created by start. Without one, lcdDisplayImpl is null, and this method
        // and every other delegating method throws a NullPointerException.
        lcdDisplayImpl.stop();
    }

    @Override
    public void send(String dataOut) {
        lcdDisplayImpl.send(dataOut);
    }

    @Override
    public void send(String line1, String line2) {
        lcdDisplayImpl.send(line1, line2);
    }

    @Override
    public void sendJson(String params) {
        lcdDisplayImpl.sendJson(params);
    }
}
