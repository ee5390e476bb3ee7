/*
 * Wraps one fiscal printer driver instance: opens it with a settings string, hands it JSON tasks,
 * reports outcomes to the web page as serialized Atol objects, and opens the driver's settings
 * screen. The iFptr and atol fields are only touched inside executor tasks, and setSettings swaps
 * the driver instance only between tasks.
 */
package pro.renbevia.module.fiscal.atol.atol10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pro.renbevia.classes.WebViewSender;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.settings.SettingsActivity;

/**
 * Each driver call runs on one background thread, in the order it was requested, and results reach the web page only through
 * returnCommand.
 */
public class Atol10 {

    private IFptr iFptr;
    private WebViewSender webViewSender;
    private Activity activity;
    private Context context;
    private Atol atol;
    private Gson gson;
    /**
     * init is queued first from the constructor, so every later task finds iFptr already created.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Passed to startActivityForResult so the activity's result callback can tell this settings
     * screen's result apart.
     */
    private static final int REQUEST_ATOL_SETTINGS_ACTIVITY = 109;

    public Atol10(WebViewSender webViewSender, Activity activity, String settings) {
        this.webViewSender = webViewSender;
        this.activity = activity;
        // The application context is given to the driver rather than the activity itself.
        this.context = activity.getApplication();
        this.gson = new Gson();

        init(settings);
     }

     private void init(final String settings) {
        executor.execute(new Runnable() {
            public void run() {
                iFptr = new Fptr(context);

                iFptr.setSettings(settings);
                iFptr.open();

                // Only a nonzero error code after open() sends anything; a successful open reports
                // nothing to the page.
                if (iFptr.errorCode() != 0) {
                    atol = new Atol("error");
                    atol.errorCode = iFptr.errorCode();
                    atol.errorDescription = iFptr.errorDescription();

                    returnCommand(gson.toJson(atol));
                }
            }
        });
    }

    public void setSettings(final String settings) {
        executor.execute(new Runnable() {
            public void run() {
                // The old instance is closed and destroyed before a new one is opened with the new
                // settings; tasks queued earlier ran on the old instance, later ones run on the
                // new one.
                iFptr.close();
                iFptr.destroy();
                iFptr = new Fptr(context);

                iFptr.setSettings(settings);
                iFptr.open();

                if (iFptr.errorCode() != 0) {
                    atol = new Atol("error");
                    atol.errorCode = iFptr.errorCode();
                    atol.errorDescription = iFptr.errorDescription();

                    returnCommand(gson.toJson(atol));
                }
            }
        });
    }

    public void destroy() {
        executor.execute(new Runnable() {
            public void run() {
                iFptr.close();
                iFptr.destroy();
            }
        });
        // shutdown() still runs tasks already queued, including the close above, but any later
        // execute or submit is rejected with RejectedExecutionException.
        executor.shutdown();
    }

    public void processJson(final String json) {
        executor.execute(new Runnable() {
            public void run() {
                iFptr.setParam(65645, json);

                int result = iFptr.processJson();

                // Only -1 counts as failure; any other return value leads to reading the stored
                // receipt data.
                if(result != -1) {
                    // request data of the last receipt from the fiscal storage
                    iFptr.setParam(65622, 4L);
                    iFptr.fnQueryData();

                    long documentNumber = iFptr.getParamInt(65598);
                    long receiptType = iFptr.getParamInt(65545);
                    double receiptSum = iFptr.getParamDouble(65600);
                    String fiscalSign = iFptr.getParamString(65626);
                    Date dateTime = iFptr.getParamDateTime(65590);

                    // A new Atol is made for each task, so fields from an earlier result never
                    // carry over.
                    atol = new Atol("done");
                    atol.documentNumber = documentNumber;
                    atol.receiptType = receiptType;
                    atol.receiptSum = receiptSum;
                    atol.fiscalSign = fiscalSign;
                    atol.dateTime = dateTime;

                } else {
                    atol = new Atol("error");
                    atol.errorCode = iFptr.errorCode();
                    atol.errorDescription = iFptr.errorDescription();
                }

                returnCommand(gson.toJson(atol));
            }
        });
    }

    private void returnCommand(String atolString) {
        // Backslashes are doubled because the JSON is placed inside a JavaScript string literal:
        // Gson's \" becomes \\" in the URL, which the page reads back as \" and so gets the same
        // JSON Gson produced.
        webViewSender.sendResult("javascript:app.print.protocols.atol_10.ReturnCommand('" + atolString.replace("\\", "\\\\") + "')");
    }

    public void startSettingsActivity() {
        String deviceSettings;
        try {
            // get() makes the caller wait until every earlier queued task and this one have run,
            // so the settings reflect the latest setSettings.
            deviceSettings = executor.submit(new Callable<String>() {
                public String call() {
                    return iFptr.getSettings();
                }
            }).get();
        } catch (Exception e) {
            // If the task fails or is rejected after destroy(), no settings screen is opened.
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("DEVICE_SETTINGS", deviceSettings);
        activity.startActivityForResult(intent, REQUEST_ATOL_SETTINGS_ACTIVITY);
    }

}
