/*
 * Drives an LED customer display on the port named in the device's build properties. The
 * constructor initialises the SDK and reads the display type and port. Each ledClear or
 * ledDisplay* call then builds a fresh LedCustomerDisplay on that port, issues one command and
 * closes it, printing any error instead of throwing. ledPrintJson turns a JSON request into one or
 * two of those calls on a new thread, serialised on this instance. ledInit plays a dash sweep
 * animation on its own thread.
 */
package pro.renbevia.module.custumerDisplay.led.posin;

import com.google.gson.Gson;
import com.posin.device.SDK;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.chromium.base.ContextUtils;

import pro.renbevia.model.requestDataObjects.customerDisplay.led.LedData;
import pro.renbevia.module.custumerDisplay.led.LedDisplayImpl;

public class LedDisplayComand implements LedDisplayImpl {
    private String mCustDspType = null;
    private String mLedPort = null;

    /**
     * Construction does not fail because of the SDK: any Throwable from SDK.init is printed, and
     * the properties are still read.
     */
    public LedDisplayComand() {
        try {
            SDK.init(ContextUtils.getApplicationContext());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // If the properties file cannot be read, mLedPort stays null, and every display call
        // passes null to LedCustomerDisplay.
        this.loadSystemProperties();

        "led".equals(this.mCustDspType);
    }

    /**
     * Reads a properties file whose path comes from the posin.build.prop system property, or
     * /system/build.prop by default. Missing keys fall back to "lcd" and "/dev/ttyACM0". An
     * IOException skips both assignments, so the fields stay null.
     */
    private Properties loadSystemProperties() {
        FileInputStream inputStream = null;
        Properties props = new Properties();
        try {
            inputStream = new FileInputStream(System.getProperty("posin.build.prop", "/system/build.prop"));
            props.load(inputStream);
            this.mCustDspType = props.getProperty("ro.customerdisplay.type", "lcd");
            this.mLedPort = props.getProperty("ro.customerdisplay.port", "/dev/ttyACM0");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released even when load fails; inputStream
            // is still null if the file never opened.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return props;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Opens a new display handle on every call and closes it in finally, so no connection is held
     * between calls; failures are only printed.
     */
    @Override
    public void ledClear() {
        LedCustomerDisplay ledDsp = null;
        try {
            ledDsp = new LedCustomerDisplay(mLedPort);
            ledDsp.clear();
        } catch (Throwable te) {
            te.printStackTrace();
        } finally {
            // ledDsp is still null when the constructor threw, so close is skipped in that case.
            if (null != ledDsp)
                ledDsp.close();
        }
    }

    @Override
    public void ledDisplayPrice(String str) {
        LedCustomerDisplay ledDsp = null;
        try {
            ledDsp = new LedCustomerDisplay(mLedPort);
            ledDsp.displayPrice(str);
        } catch (Throwable te) {
            te.printStackTrace();
        } finally {
            if (null != ledDsp)
                ledDsp.close();
        }
    }

    @Override
    public void ledDisplayTotal(String str) {
        LedCustomerDisplay ledDsp = null;
        try {
            ledDsp = new LedCustomerDisplay(mLedPort);
            ledDsp.displayTotal(str);
        } catch (Throwable te) {
            te.printStackTrace();
        } finally {
            if (null != ledDsp)
                ledDsp.close();
        }
    }

    @Override
    public void ledDisplayPayment(String str) {
        LedCustomerDisplay ledDsp = null;
        try {
            ledDsp = new LedCustomerDisplay(mLedPort);
            ledDsp.displayPayment(str);
        } catch (Throwable te) {
            te.printStackTrace();
        } finally {
            if (null != ledDsp)
                ledDsp.close();
        }
    }

    @Override
    public void ledDisplayChange(String str) {
        LedCustomerDisplay ledDsp = null;
        try {
            ledDsp = new LedCustomerDisplay(mLedPort);
            ledDsp.displayChange(str);
        } catch (Throwable te) {
            te.printStackTrace();
        } finally {
            if (null != ledDsp)
                ledDsp.close();
        }
    }

    /**
     * Parsing runs on the caller's thread, so malformed JSON reaches the caller as a Gson
     * exception. Everything after it runs on a new thread and only prints its errors.
     */
    @Override
    public void ledPrintJson(String data) {
        Gson gson = new Gson();

        final LedData ledData = gson.fromJson(data, LedData.class);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Locking the outer instance makes overlapping requests display one after
                    // another; an "auto" request keeps the lock through its 2 s pause.
                    synchronized (LedDisplayComand.this) {
                        // summ is formatted before the switch; cena is parsed only in "auto", so a
                        // null or non-numeric cena does not abort "total" or "pay". Locale.ENGLISH
                        // keeps a dot separator, e.g. "12.5" becomes "12.50".
                        String summ = String.format(Locale.ENGLISH, "%.2f", ledData.summ);
                        // A null led value makes the String switch throw a NullPointerException,
                        // which the catch prints; unknown values show nothing.
                        switch (ledData.led) {
                            case "price":
                                // cena is sent as given, without the two-decimal formatting that
                                // "auto" applies.
                                ledDisplayPrice(ledData.cena);
                                break;
                            case "total":
                                ledDisplayTotal(summ);
                                break;
                            case "pay":
                                ledDisplayPayment(summ);
                                break;
                            case "auto":
                                // For example, cena "3" is shown as "3.00". If parsing fails,
                                // nothing is displayed for this request.
                                String cena = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(ledData.cena));
                                ledDisplayPrice(cena);
                                // Keeps the price visible for two seconds before the total
                                // replaces it.
                                Thread.sleep(2000);
                                ledDisplayTotal(summ);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start(); // spawn thread
    }

    /**
     * Runs the animation on a new thread so the caller returns at once. The display is cleared, a
     * dash sweeps right to left, it is cleared, the dash sweeps left to right, and it is cleared
     * again. Each sweep has eight frames at 80 ms, about 1.3 s of sleeps in all.
     */
    @Override
    public void ledInit() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                ledClear();
                try {
                    int millis = 80;
                    // Each eight-character frame goes through ledDisplayChange, which reopens the
                    // display every time, so the open and close add to each frame's time.
                    ledDisplayChange("       -");
                    Thread.sleep(millis);
                    ledDisplayChange("      - ");
                    Thread.sleep(millis);
                    ledDisplayChange("     -  ");
                    Thread.sleep(millis);
                    ledDisplayChange("    -   ");
                    Thread.sleep(millis);
                    ledDisplayChange("   -    ");
                    Thread.sleep(millis);
                    ledDisplayChange("  -     ");
                    Thread.sleep(millis);
                    ledDisplayChange(" -      ");
                    Thread.sleep(millis);
                    ledDisplayChange("-       ");
                    Thread.sleep(millis);
                    // Clears the last frame before the return sweep begins.
                    ledClear();
                    ledDisplayChange("-       ");
                    Thread.sleep(millis);
                    ledDisplayChange(" -      ");
                    Thread.sleep(millis);
                    ledDisplayChange("  -     ");
                    Thread.sleep(millis);
                    ledDisplayChange("   -    ");
                    Thread.sleep(millis);
                    ledDisplayChange("    -   ");
                    Thread.sleep(millis);
                    ledDisplayChange("     -  ");
                    Thread.sleep(millis);
                    ledDisplayChange("      - ");
                    Thread.sleep(millis);
                    ledDisplayChange("       -");
                    Thread.sleep(millis);
                    ledClear();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        t.start(); // spawn thread
    }
}
