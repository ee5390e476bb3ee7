/*
 * Drives the SumUp reader SDK on behalf of the web view. init sets up the SDK state on the UI
 * thread and opens the login screen if no session exists. processJson then decodes a request and
 * dispatches on its sumup_sdk.command to login, logout, a card payment, or the payment settings
 * screen. Each SDK screen is opened with its own request code, 110 for checkout, 111 for login and
 * 112 for settings, so the activity can tell the replies apart. Outcomes reach the page only
 * through the static sendResult, which uses the sender stored statically by the constructor.
 * destroy ends the SDK session.
 */
package pro.renbevia.module.banking.sumUp;

import android.app.Activity;

import com.google.gson.Gson;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.api.SumUpState;

import java.math.BigDecimal;
import java.util.UUID;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;

public class SumUpAdapter {
    /**
     * Request codes for the three SDK activities; the activity's result handling distinguishes
     * checkout, login and settings replies by these values.
     */
    private static final int REQUEST_SUMUP_PAYMENT_RESULT = 110;
    private static final int REQUEST_SUMUP_LOGIN_RESULT = 111;
    private static final int REQUEST_SUMUP_SETTINGS_RESULT = 112;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    /**
     * Static so the static sendResult can reach it; each new adapter replaces it.
     */
    private static WebViewSender webViewSender;
    private Gson gson = new Gson();
    private Activity activity;
    /**
     * Currency code string matched in payment to pick the SDK currency; it must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    private String currency;

    public SumUpAdapter(Activity activity, WebViewSender webViewSender, InitComponents.SumUp sumUp) {
        this.activity = activity;
        SumUpAdapter.webViewSender = webViewSender;
        this.currency = sumUp.currency;
    }

    /**
     * SumUpState.init must run before isLoggedIn is queried. Both run inside one Runnable on the
     * UI thread, keeping that order. When a session already exists, nothing else happens.
     */
    public void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SumUpState.init(activity);
                if (!SumUpAPI.isLoggedIn()) {
                    login();
                }
            }
        });
    }

    private void login() {
        // Builds the login request from the affiliate key and opens the SDK login activity; its
        // result returns to the activity under code 111.
        SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
        SumUpAPI.openLoginActivity(activity, sumupLogin, REQUEST_SUMUP_LOGIN_RESULT);
    }

    private void logout() {
        SumUpAPI.logout();
    }

    /**
     * Unknown commands fall through to default and are ignored without any reply to the page. The
     * json must contain a sumup_sdk section with a non-null command, or the switch throws a
     * NullPointerException. Only cardPayment reads another field, the cashless amount. Unlike
     * payment and init, the login, logout and settings branches run on the calling thread.
     */
    public void processJson(String json) {
        CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
        switch (cardPaymentRequest.sumup_sdk.command) {
            case "login":
                login();
                break;
            case "logout":
                logout();
                break;
            case "cardPayment":
                payment(cardPaymentRequest.cashless);
                break;
            case "paymentSettings":
                paymentSettings();
                break;
            default:
                break;
        }
    }

    private void paymentSettings() {
        SumUpAPI.openPaymentSettingsActivity(activity, REQUEST_SUMUP_SETTINGS_RESULT);
    }

    /**
     * cashless is a double and is final, so the Runnable can capture it. The checkout is built and
     * launched on the UI thread.
     */
    private void payment(final double cashless) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SumUpPayment sumUpPayment;

                // Each recognised code, fourteen in all, maps to the matching SDK currency. Any
                // other code, such as "JPY", falls to default and is charged as EUR with the same
                // number, so 10.0 JPY would become 10.0 EUR.
                switch (currency) {
                    case "BGN":
                        // BigDecimal.valueOf goes through Double.toString, so an amount of 0.1
                        // becomes exactly 0.1 rather than the long binary expansion new
                        // BigDecimal(0.1) would give. Every branch also sets a fresh random UUID
                        // as the foreign transaction id and skips the SDK's success screen.
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.BGN)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "CHF":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.CHF)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "CLP":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.CLP)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "CZK":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.CZK)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "DKK":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.DKK)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "EUR":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.EUR)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "GBP":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.GBP)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "HUF":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.HUF)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "NOK":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.NOK)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "PLN":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.PLN)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "RON":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.RON)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "SEK":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.SEK)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "USD":
                        // USD payments are charged in USD
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.USD)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    case "BRL":
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.BRL)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                    default:
                        sumUpPayment = SumUpPayment.builder()
                                .total(BigDecimal.valueOf(cashless))
                                .title("ExampleShop")
                                .currency(SumUpPayment.Currency.EUR)
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .skipSuccessScreen()
                                .build();
                        break;
                }
                // Launches the checkout activity; its outcome comes back to the activity under
                // code 110, not to this method.
                SumUpAPI.checkout(activity, sumUpPayment, REQUEST_SUMUP_PAYMENT_RESULT);
            }
        });
    }

    /**
     * The parameter is a result code matched against RESULT_OK and RESULT_ERROR. Quotes are
     * escaped so, for example, RESULT_OK with "ok'd" emits success('ok\'d'). Codes other than 0 or
     * 1 send nothing.
     */
    public static void sendResult(int requestCode, String message) {
        message = message.replace("'", "\\'");
        switch (requestCode) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_sumup_sdk.success('" + message + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_sumup_sdk.error('" + message + "');");
                break;
        }
    }

    /**
     * Ends the SDK session with the same call the logout command uses, so a later init will open
     * the login screen again.
     */
    public void destroy() {
        SumUpAPI.logout();
    }
}
