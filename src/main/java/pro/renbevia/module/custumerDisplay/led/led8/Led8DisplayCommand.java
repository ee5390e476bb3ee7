/*
 * Sends LED display commands as intents to a service in a separate package instead of driving
 * hardware itself. Each display method builds a fresh intent. Its numb extra carries the text, and
 * its status extra is one of five constants, from none to collection. ledPrintJson and ledInit
 * each do their work on a new thread, so their pauses do not block the caller. destroy stops the
 * service, and all calls go through the Context given to the constructor.
 */
package pro.renbevia.module.custumerDisplay.led.led8;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.Locale;

import pro.renbevia.model.requestDataObjects.customerDisplay.led.LedData;

public class Led8DisplayCommand {

    private static final String PACKAGE = "pro.renbevia.led8";
    private static final String ACTION_DISPLAY_NUMB = "pro.renbevia.led8.action.DISPLAY_NUMB";

    private static final String EXTRA_NUMB = "pro.renbevia.led8.extra.NUMB";
    private static final String EXTRA_STATUS = "pro.renbevia.led8.extra.STATUS";

    private static final String NONE = "none";
    private static final String UNIT_PRICE = "unit_price";
    private static final String TOTAL = "total";
    private static final String CHANGE = "change";
    private static final String COLLECTION = "collection";

    private Intent intent;
    private Context context;

    public Led8DisplayCommand(Context context) {
        intent = new Intent();
        this.context = context;
    }

    /**
     * One Gson instance is shared by all instances of this class and is used only to parse
     * messages.
     */
    private static Gson gson = new Gson();

    public void ledClear() {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        // An empty number with the none status blanks the display.
        intent.putExtra(EXTRA_NUMB, "");
        intent.putExtra(EXTRA_STATUS, NONE);
        // Each command is a single startService call; nothing comes back, so success is not
        // checked here.
        context.startService(intent);
    }

    public void ledDisplay(String numb) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        intent.putExtra(EXTRA_NUMB, numb);
        // Same as ledClear but with text: shows numb with the none status.
        intent.putExtra(EXTRA_STATUS, NONE);
        context.startService(intent);
    }

    public void ledDisplayPrice(String numb) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        intent.putExtra(EXTRA_NUMB, numb);
        intent.putExtra(EXTRA_STATUS, UNIT_PRICE);
        context.startService(intent);
    }

    public void ledDisplayTotal(String numb) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        intent.putExtra(EXTRA_NUMB, numb);
        intent.putExtra(EXTRA_STATUS, TOTAL);
        context.startService(intent);
    }

    public void ledDisplayCollection(String numb) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        intent.putExtra(EXTRA_NUMB, numb);
        intent.putExtra(EXTRA_STATUS, COLLECTION);
        context.startService(intent);
    }

    public void ledDisplayChange(String numb) {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        intent.putExtra(EXTRA_NUMB, numb);
        intent.putExtra(EXTRA_STATUS, CHANGE);
        context.startService(intent);
    }

    public void destroy() {
        Intent intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_DISPLAY_NUMB);
        // The same package and action identify the service to stop; no extras are needed.
        context.stopService(intent);
    }

    public void ledPrintJson(String jsonString) {
        // Parsing happens on the calling thread, so a malformed message throws to the caller
        // before any thread starts.
        LedData ledData = gson.fromJson(jsonString, LedData.class);
        Thread l = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The lock is the enclosing Led8DisplayCommand, so separate calls run one
                    // at a time.
                    synchronized (Led8DisplayCommand.this) {
                        // Both modes round the sum to two decimals with a dot, so 12.5 becomes
                        // "12.50".
                        String totalSum = String.format(Locale.ENGLISH, "%.2f", ledData.summ);
                        // cena arrives as text and is parsed only in "auto"; a null or non-numeric
                        // value throws there, is caught below, and does not abort "total".
                        switch (ledData.led) {
                            case "auto":
                                // A price of "7.456" is shown as "7.46".
                                String unitPrice = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(ledData.cena));
                                ledDisplayPrice(unitPrice);
                                // The unit price stays up for two seconds before the total
                                // replaces it. The lock is held through the pause, so a queued
                                // call waits.
                                Thread.sleep(2000);
                                ledDisplayTotal(totalSum);
                                break;
                            case "price":
                                // In price mode the text is passed on exactly as received, without
                                // formatting.
                                ledDisplayPrice(ledData.cena);
                                break;
                            // This is the last recognised mode; a led value other than these three
                            // matches no case and shows nothing.
                            case "total":
                                ledDisplayTotal(totalSum);
                                break;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        l.start();
    }

    public void ledInit() {
        // Runs a dash across the display and back
        Thread l = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts from a blank display so the first frame is the only thing shown.
                ledClear();
                try {
                    // Sixteen frames of 80 ms each make the run last about 1.3 seconds; each frame
                    // is eight characters wide with a single dash.
                    int delay = 80;
                    ledDisplayChange("       -");
                    Thread.sleep(delay);
                    ledDisplayChange("      - ");
                    Thread.sleep(delay);
                    ledDisplayChange("     -  ");
                    Thread.sleep(delay);
                    ledDisplayChange("    -   ");
                    Thread.sleep(delay);
                    ledDisplayChange("   -    ");
                    Thread.sleep(delay);
                    ledDisplayChange("  -     ");
                    Thread.sleep(delay);
                    ledDisplayChange(" -      ");
                    Thread.sleep(delay);
                    ledDisplayChange("-       ");
                    Thread.sleep(delay);
                    // The display is blanked at the left end before the dash runs back to the
                    // right.
                    ledClear();
                    ledDisplayChange("-       ");
                    Thread.sleep(delay);
                    ledDisplayChange(" -      ");
                    Thread.sleep(delay);
                    ledDisplayChange("  -     ");
                    Thread.sleep(delay);
                    ledDisplayChange("   -    ");
                    Thread.sleep(delay);
                    ledDisplayChange("    -   ");
                    Thread.sleep(delay);
                    ledDisplayChange("     -  ");
                    Thread.sleep(delay);
                    ledDisplayChange("      - ");
                    Thread.sleep(delay);
                    ledDisplayChange("       -");
                    Thread.sleep(delay);
                    // Leaves the display blank once the dash is back at the right end.
                    ledClear();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });
        l.start();
    }
}
