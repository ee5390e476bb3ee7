/*
 * Forwards card payment requests from the web view to a separately installed driver app, and turns
 * the driver's outcomes into JavaScript calls back into the page. Both init and processJson first
 * check that the driver package is installed. If it is, they create a PendingResult bound to the
 * activity, put it in an explicit-package intent, and start the driver's service, adding the
 * request JSON only in processJson. The two static sendResult overloads read the sender that the
 * constructor stores in a static field. So an adapter must be constructed before either overload
 * is called.
 */
package pro.renbevia.module.banking.smartPos;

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
import pro.renbevia.model.requestDataObjects.bankingPayment.smartPos.CardPaymentResponse;
import pro.renbevia.model.requestDataObjects.bankingPayment.smartPos.RefundData;

public class SmartPosAdapter {
    static Logger log = LoggerFactory.getLogger(SmartPosAdapter.class);
    private static final String PACKAGE = "pro.renbevia.smartpaydriver";
    private static final String ACTION_PAY_JSON = "pro.renbevia.smartpaydriver.action.PAY";
    private static final String EXTRA_JSON = "pro.renbevia.smartpaydriver.extra.PAY_JSON";
    private static final String EXTRA_PI = "pro.renbevia.smartpaydriver.extra.PI";
    /**
     * Request code given to createPendingResult, so whatever the driver sends through the
     * PendingIntent reaches the activity tagged with 113.
     */
    private static final int REQUEST_SMART_POS_PAYMENT_RESULT = 113;
    /**
     * Status values that both sendResult overloads switch on, for a driver status and for a
     * caller-supplied code alike.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    /**
     * Static and overwritten by every constructor, so the static sendResult methods always report
     * through the most recently constructed adapter's sender.
     */
    private static WebViewSender webViewSender;
    private static final Gson gson = new Gson();
    private Activity activity;
    private Intent intent;
    private PendingIntent pi;
    /**
     * Set once from the init components and stamped onto every outgoing request, replacing
     * whatever currency the page sent.
     */
    private int currency;

    public SmartPosAdapter(Activity activity, WebViewSender webViewSender, InitComponents.SmartPos smartPos) {
        this.activity = activity;
        SmartPosAdapter.webViewSender = webViewSender;
        this.currency = smartPos.currency;
    }

    /**
     * Wakes the driver service with only the reply PendingIntent and no payment JSON. When the
     * driver is absent, it reports an error instead.
     */
    public void init() {
        final PackageUtils packageUtils = new PackageUtils(activity);
        if (packageUtils.isPackageExisted(PACKAGE)) {
            // Flags 0 means no update or cancel flags, and a fresh PendingIntent is built on every
            // call.
            pi = activity.createPendingResult(
                    REQUEST_SMART_POS_PAYMENT_RESULT,
                    new Intent(),
                    0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY_JSON);
            intent.putExtra(EXTRA_PI, pi);
            // From API 26 a background app may not start a plain service, so
            // startForegroundService is used there and startService below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            // A missing driver produces two signals: the page's error callback with "4", and a
            // separate sendMessage with code 4 and a readable text.
            sendResult(RESULT_ERROR, "4");
            webViewSender.sendMessage(4, "No SmartPosDriver installed");
        }
    }

    /**
     * Sends one payment to the driver. json must parse to a request with a smart_pos section; if
     * either is missing, a NullPointerException is thrown on the next two lines.
     */
    public void processJson(String json) {
        final PackageUtils packageUtils = new PackageUtils(activity);
        if (packageUtils.isPackageExisted(PACKAGE)) {
            CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
            cardPaymentRequest.smart_pos.currency = currency;
            pi = activity.createPendingResult(
                    REQUEST_SMART_POS_PAYMENT_RESULT,
                    new Intent(),
                    0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY_JSON);
            // Re-serialised after the currency override, so the driver receives the adapter's
            // currency and not the caller's.
            intent.putExtra(EXTRA_JSON, gson.toJson(cardPaymentRequest));
            intent.putExtra(EXTRA_PI, pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            sendResult(RESULT_ERROR, "4");
            webViewSender.sendMessage(4, "No SmartPosDriver installed");
        }
    }

    /**
     * Status 0 calls success with a RefundData JSON holding only the transaction number. Status 1
     * calls error with the response's error code, and any other status sends nothing. Neither
     * value passes through the quote escaping done in the other overload.
     */
    public static void sendResult(CardPaymentResponse res) {
        int resultCode = res.getStatus();
        RefundData refundData = new RefundData();
        refundData.setTrxNumber(res.getTrxNumber());
        switch (resultCode) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.smart_pos.success('" + gson.toJson(refundData) + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.smart_pos.error('" + res.getErrorCode() + "');");
                break;
        }
    }

    /**
     * Despite its name, requestCode is compared with RESULT_OK and RESULT_ERROR. Quotes are
     * escaped so the text stays inside the single-quoted JS literal: "it's" becomes it\'s and
     * yields error('it\'s'). Any other code is ignored.
     */
    public static void sendResult(int requestCode, String message) {
        message = message.replace("'", "\\'");
        switch (requestCode) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.smart_pos.success('" + message + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.smart_pos.error('" + message + "');");
                break;
        }
    }
}
