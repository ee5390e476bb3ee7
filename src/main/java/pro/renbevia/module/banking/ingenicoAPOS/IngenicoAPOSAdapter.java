/*
 * Hands card payments to a separate driver app and turns its answers into JavaScript calls on a
 * web view. init and processJson both check that the driver package is installed, then start its
 * service with a PendingIntent from createPendingResult, so the reply reaches the activity's
 * result callback under this class's request code. processJson also passes the request JSON, with
 * the configured currency written into it. The web view sender is static and is set by each
 * constructor, so the static sendResult methods work only after an adapter has been built.
 */
package pro.renbevia.module.banking.ingenicoAPOS;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.PackageUtils;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS.CardPaymentResponse;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS.ResultData;

public class IngenicoAPOSAdapter {

    private static final Gson gson = new Gson();

    private Activity activity;

    private static WebViewSender webViewSender;

    private static final int REQUEST_INGENICO_APOS_PAYMENT_RESULT = 114;
    /**
     * Both sendResult methods switch on these two values; any other status produces no call.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    private static final String ACTION_PAY = "pro.renbevia.ingenico_apos_driver.action.PAY";
    private static final String EXTRA_PI = "pro.renbevia.ingenico_apos_driver.extra.PI";
    private static final String EXTRA_JSON = "pro.renbevia.ingenico_apos_driver.extra.PAY_JSON";
    private static final String PACKAGE = "pro.renbevia.ingenicoapos";

    private String currency;
    private PendingIntent pi;
    private Intent intent;

    Logger log = LoggerFactory.getLogger(IngenicoAPOSAdapter.class);

    public IngenicoAPOSAdapter(Activity activity, WebViewSender webViewSender, InitComponents.IngenicoAPOS ingenicoAPOS) {
        this.activity = activity;
        IngenicoAPOSAdapter.webViewSender = webViewSender;
        this.currency = ingenicoAPOS.currency;
    }

    public void init() {
        if (new PackageUtils(activity).isPackageExisted(PACKAGE)) {
            pi = activity.createPendingResult(REQUEST_INGENICO_APOS_PAYMENT_RESULT, new Intent(), 0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY);
            intent.putExtra(EXTRA_PI, pi);
            // From Android 8.0 a background app may not freely call startService, so the
            // foreground variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            // When the driver is missing, the page gets an error call with code "3" and a separate
            // message of type 4.
            sendResult(RESULT_ERROR, "3");
            webViewSender.sendMessage(4, "No IngenicoAPOS Driver installed");
        }
    }

    public void processJson(String json) {
        if (new PackageUtils(activity).isPackageExisted(PACKAGE)) {
            CardPaymentRequest request = gson.fromJson(json, CardPaymentRequest.class);
            // Any currency in the incoming JSON is replaced by the one from the init components
            // before the request is re-serialised for the driver.
            request.ingenico_apos.currency = currency;

            pi = activity.createPendingResult(REQUEST_INGENICO_APOS_PAYMENT_RESULT, new Intent(), 0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY);

            intent.putExtra(EXTRA_JSON, gson.toJson(request));
            intent.putExtra(EXTRA_PI, pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            sendResult(RESULT_ERROR, "3");
            webViewSender.sendMessage(4, "No IngenicoAPOS Driver installed");
        }
    }

    public static void sendResult(CardPaymentResponse cardPaymentResponse) {
        int status = cardPaymentResponse.getStatus();
        ResultData resultData = cardPaymentResponse.getResultData();
        switch (status) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_smart_sdk_ua.success(" + "'" + gson.toJson(resultData) + "'" + ");");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_smart_sdk_ua.error(" + "'" + cardPaymentResponse.getErrorCode() + "'" + ");");
                break;
        }
    }

    public static void sendResult(int status, String result) {
        // escape for a single-quoted JavaScript string literal
        String r = result.replace("\\", "\\\\").replace("'", "\\\'");
        switch (status) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_smart_sdk_ua.success(" + "'" + r + "'" + ");");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_smart_sdk_ua.error(" + "'" + r + "'" + ");");
                break;
        }
    }
}
