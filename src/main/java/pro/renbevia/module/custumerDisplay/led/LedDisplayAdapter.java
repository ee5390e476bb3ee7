/*
 * Forwards every LED display call to a delegate chosen from the configured driver type when start
 * runs. Until a delegate exists, each forwarded call is ignored. The "universal" delegate is
 * created with the activity and connection settings and then started, and stop tears it down. The
 * "posin" delegate is created without being started and is kept across stop.
 */
package pro.renbevia.module.custumerDisplay.led;

import android.app.Activity;

import pro.renbevia.model.requestDataObjects.customerDisplay.led.LedDisplay;
import pro.renbevia.module.custumerDisplay.led.posin.LedDisplayComand;
import pro.renbevia.module.custumerDisplay.led.universal.UniversalLedDisplay;

public class LedDisplayAdapter implements LedDisplayImpl {

    private Activity activity;
    private LedDisplay ledDisplay;
    /**
     * Null before start, for driver types other than the two handled, and after a universal driver
     * is stopped.
     */
    private LedDisplayImpl ledDisplayImpl;

    public LedDisplayAdapter(Activity activity, LedDisplay ledDisplay) {
        this.activity = activity;
        this.ledDisplay = ledDisplay;
    }

    @Override
    public void ledClear() {
        if (ledDisplayImpl != null) ledDisplayImpl.ledClear();
    }

    @Override
    public void ledDisplayPrice(String string) {
        if (ledDisplayImpl != null)
            ledDisplayImpl.ledDisplayPrice(string);
    }

    @Override
    public void ledDisplayTotal(String string) {
        if (ledDisplayImpl != null)
            ledDisplayImpl.ledDisplayTotal(string);
    }

    @Override
    public void ledDisplayPayment(String string) {
        if (ledDisplayImpl != null)
            ledDisplayImpl.ledDisplayPayment(string);
    }

    @Override
    public void ledDisplayChange(String string) {
        if (ledDisplayImpl != null)
            ledDisplayImpl.ledDisplayChange(string);
    }

    @Override
    public void ledPrintJson(String jsonString) {
        if (ledDisplayImpl != null)
            ledDisplayImpl.ledPrintJson(jsonString);
    }

    @Override
    public void ledInit() {
        if (ledDisplayImpl != null) ledDisplayImpl.ledInit();
    }

    @Override
    public void start() {
        if (ledDisplay != null) {
            switch (ledDisplay.ledDriverType) {
                case "posin":
                    // Only the first start creates it; stop does not clear it, so it lives as long
                    // as the adapter.
                    if(ledDisplayImpl == null)
                    ledDisplayImpl = new LedDisplayComand();
                    break;
                case "universal":
                    // An existing delegate is reused; stop discards it, so the next start creates
                    // and starts a new one.
                    if(ledDisplayImpl == null) {
                        ledDisplayImpl = new UniversalLedDisplay(activity, ledDisplay.deviceConn);
                        ledDisplayImpl.start();
                    }
                    break;
            }
        }
    }

    @Override
    public void stop() {
        // Only the universal driver is stopped and released; other driver types are left as they
        // are.
        if (ledDisplay != null) {
            switch (ledDisplay.ledDriverType) {
                case "universal":
                    if (ledDisplayImpl != null) ledDisplayImpl.stop();
                    ledDisplayImpl = null;
                    break;
            }
        }
    }
}
