/*
 * Connects the web view to a separately installed payment driver app for a card terminal. init and
 * processJson share one path: confirm the driver package is installed, create a PendingResult on
 * the activity with request code 115, and start the driver's service through an explicit-package
 * intent. Only processJson attaches the request JSON, after forcing the configured currency into
 * it. The static sendResult overloads turn a response status or a plain code and message into a
 * success or error call on the page's android_verifone_ssi_privatbank_x990 protocol object. They
 * use the sender stored statically by the constructor.
 */
package pro.renbevia.module.banking.ssiPrivatBank;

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
import pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank.CardPaymentResponse;
import pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank.RefundData;

public class SSIPrivatBankAdapter {
    Logger log = LoggerFactory.getLogger(SSIPrivatBankAdapter.class);
    private static final String PACKAGE = "pro.renbevia.ssiprivatbank";
    private static final String ACTION_PAY_JSON = "pro.renbevia.ssiprivatbank.action.PAY";
    private static final String EXTRA_JSON = "pro.renbevia.ssiprivatbank.extra.PAY_JSON";
    private static final String EXTRA_PI = "pro.renbevia.ssiprivatbank.extra.PI";
    /**
     * Tag under which the driver's reply, sent through the PendingIntent, is delivered to the
     * activity.
     */
    private static final int REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT = 115;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    /**
     * Shared by all instances and replaced on each construction; the static sendResult methods
     * depend on it having been set.
     */
    private static WebViewSender webViewSender;
    private static final Gson gson = new Gson();
    private Activity activity;
    private Intent intent;
    private PendingIntent pi;
    /**
     * Integer currency from the init components; it overrides the request's
     * ssi_privatbank.currency on every payment.
     */
    private int currency;

    public SSIPrivatBankAdapter(Activity activity, WebViewSender webViewSender, InitComponents.SSIPrivatBank ssiPrivatBank) {
        this.activity = activity;
        SSIPrivatBankAdapter.webViewSender = webViewSender;
        this.currency = ssiPrivatBank.currency;
    }

    /**
     * Starts the driver service with just the reply PendingIntent, with no payment data, so the
     * driver can respond later. Without the driver, an error is reported instead.
     */
    public void init() {
        final PackageUtils packageUtils = new PackageUtils(activity);
        if (packageUtils.isPackageExisted(PACKAGE)) {
            pi = activity.createPendingResult(
                    REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT,
                    new Intent(),
                    0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY_JSON);
            intent.putExtra(EXTRA_PI, pi);
            // Android 8 and later forbid ordinary service starts from the background, which is why
            // the foreground variant is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            // On a missing driver, the page first gets error('4') and then a separate message with
            // code 4.
            sendResult(RESULT_ERROR, "4");
            webViewSender.sendMessage(4, "No SSIPrivatBank driver installed");
        }
    }

    /**
     * Requires json to decode to a request whose ssi_privatbank section exists; otherwise a
     * NullPointerException is raised when currency is assigned.
     */
    public void processJson(String json) {
        final PackageUtils packageUtils = new PackageUtils(activity);
        if (packageUtils.isPackageExisted(PACKAGE)) {
            CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
            cardPaymentRequest.ssi_privatbank.currency = currency;
            // A new PendingIntent and intent are built per payment and replace the fields set by
            // init or an earlier call.
            pi = activity.createPendingResult(
                    REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT,
                    new Intent(),
                    0);
            intent = new Intent();
            intent.setPackage(PACKAGE);
            intent.setAction(ACTION_PAY_JSON);
            // The modified request object is serialised again, so the currency override reaches
            // the driver.
            intent.putExtra(EXTRA_JSON, gson.toJson(cardPaymentRequest));
            intent.putExtra(EXTRA_PI, pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } else {
            sendResult(RESULT_ERROR, "4");
            webViewSender.sendMessage(4, "No SSIPrivatBank driver installed");
        }
    }

    /**
     * On status 0, rrn, merchIdx and amount are copied into a RefundData and sent to success as a
     * JSON literal. On status 1, the response's error value goes to error without quote escaping,
     * and other statuses send nothing.
     */
    public static void sendResult(CardPaymentResponse res) {
        int resultCode = res.getStatus();

        RefundData refundData = new RefundData();
        refundData.setRrn(res.getRrn());
        refundData.setMerchIdx(res.getMerchIdx());
        refundData.setAmount(res.getAmount());
        switch (resultCode) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ssi_privatbank_x990.success('" + gson.toJson(refundData) + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ssi_privatbank_x990.error('" + res.getError() + "');");
                break;
        }
    }

    /**
     * Single quotes in the message are backslash-escaped so the generated script stays well
     * formed: RESULT_ERROR with "bad 'pin'" gives error('bad \'pin\''). A code other than 0 or 1
     * produces no call.
     */
    public static void sendResult(int requestCode, String message) {
        message = message.replace("'", "\\'");
        switch (requestCode) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ssi_privatbank_x990.success('" + message + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ssi_privatbank_x990.error('" + message + "');");
                break;
        }
    }
}
