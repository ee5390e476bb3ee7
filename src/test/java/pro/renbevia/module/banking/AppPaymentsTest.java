/*
 * Drives the page's banking calls under Robolectric and checks both directions. Each payment call
 * must start an activity for result, or a service, with the expected intent. Each answer is fed
 * back as a [requestCode, resultCode, extras] array through Result.run, and it must end in a
 * success or error script on the page. The card-reader SDK tests answer through activity results.
 * The driver-app tests first install the driver's package, then read the request JSON from the
 * extras of the service the page started.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import page.Page;
import page.RecordingWebView;
import page.Result;

/** SumUp SDK screens and driver apps: requests out, answers back through onActivityResult. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppPaymentsTest {
    /**
     * Robolectric's application; through its shadow the tests install packages and read the
     * services the page starts.
     */
    Application app = RuntimeEnvironment.getApplication();
    Page page;

    @Before
    public void start() {
        // A new page for each test keeps one test's started intents and recorded scripts apart
        // from another's.
        page = Page.start(null);
    }

    @After
    public void stop() {
        // Takes the activity through pause, stop and destroy, in the order Robolectric's
        // controller steps the lifecycle.
        page.controller.pause().stop().destroy();
    }

    void answer(String result) {
        // For example [111, -1, {...}] means request code 111 with result code -1
        // (Activity.RESULT_OK) and those extras; 0 would be RESULT_CANCELED.
        Result.run(page, JsonParser.parseString(result).getAsJsonArray());
    }

    /** The driver app's answer; its JSON is written with ' for ". */
    void driverAnswers(int requestCode, int resultCode, String response) {
        JsonObject extras = new JsonObject();
        // Gson writes the response into extras as a JSON string. So {'status':0} becomes
        // {"status":0} here and is then escaped inside the array text as "{\"status\":0}".
        extras.addProperty("CARD_PAYMENT_RESPONSE", response.replace('\'', '"'));
        answer("[" + requestCode + ", " + resultCode + ", " + extras + "]");
    }

    String last() {
        // The latest script the page ran; this throws if none has been recorded yet.
        return page.scripts().get(page.scripts().size() - 1);
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The PackageInfo carries only the name, which is enough for the shadow package manager to
        // report the driver app as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void sumUpLogsInPaysOpensSettingsAndLogsOut() throws Exception {
        // Prefix of the page-side object that every SDK result script calls.
        String sumup = "app.banking.protocols.android_sumup_sdk.";
        page.call("init", "{\"sumup\":{\"isUsage\":true,\"currency\":\"EUR\"}}");
        // Runs the queued work so that the login intent started by init exists before the next
        // line reads it.
        page.idle();
        assertEquals("com.sumup.merchant.reader.api.LOGIN", shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        // Request code 111 answers the login. Result -1 with smp-result-code 1 is a successful
        // login, and the test then goes on to payments.
        answer("[111, -1, {\"smp-result-code\": 1}]");

        page.call("bankingPayment", "{\"protocol\":\"sumup_sdk\",\"cashless\":12.5,\"sumup_sdk\":{\"command\":\"cardPayment\"}}");
        page.idle();
        Intent checkout = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // cashless 12.5 reaches the checkout as the string "12.5", and the currency comes from
        // init.
        assertEquals("12.5", checkout.getStringExtra("total"));
        assertEquals("EUR", checkout.getStringExtra("currency"));
        // Code 110 answers the checkout. On success the page gets success('') with an empty
        // argument, and the smp-message is not passed on.
        answer("[110, -1, {\"smp-result-code\": 1, \"smp-message\": \"Transaction successful\"}]");
        assertEquals(sumup + "success('');", last());

        page.call("bankingPayment", "{\"protocol\":\"sumup_sdk\",\"sumup_sdk\":{\"command\":\"paymentSettings\"}}");
        // paymentSettings starts its activity under request code 112 with no idle call first.
        assertEquals(112, shadowOf(page.activity).getNextStartedActivityForResult().requestCode);
        answer("[112, 0, {\"smp-result-code\": 6, \"smp-message\": \"Card reader isn't connected\"}]");
        // The message goes into a single-quoted script argument, so the apostrophe in isn't
        // arrives escaped as \'.
        assertEquals(sumup + "error('Card reader isn\\'t connected');", last());

        page.call("bankingPayment", "{\"protocol\":\"sumup_sdk\",\"sumup_sdk\":{\"command\":\"logout\"}}");
        page.call("bankingPayment", "{\"protocol\":\"sumup_sdk\",\"sumup_sdk\":{\"command\":\"login\"}}");
        // After logout, the next started activity the test reads carries login's code 111 again.
        assertEquals(111, shadowOf(page.activity).getNextStartedActivityForResult().requestCode);
        answer("[111, 0, {\"smp-result-code\": 2, \"smp-message\": \"Login failed\"}]");
        assertEquals(sumup + "error('Login failed');", last());
    }

    @Test
    public void sumUpChargesDollarsWithTheExactAmount() throws Exception {
        page.call("init", "{\"sumup\":{\"isUsage\":true,\"currency\":\"USD\"}}");
        page.idle();
        // Takes the login intent off the queue so that the checkout is the next one read.
        shadowOf(page.activity).getNextStartedActivityForResult();
        answer("[111, -1, {\"smp-result-code\": 1}]");

        page.call("bankingPayment", "{\"protocol\":\"sumup_sdk\",\"cashless\":0.1,\"sumup_sdk\":{\"command\":\"cardPayment\"}}");
        page.idle();
        Intent checkout = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("USD", checkout.getStringExtra("currency"));
        // The total must read "0.1" exactly. 0.1 has no exact binary form, and a path through
        // float would print it as 0.10000000149011612.
        assertEquals("0.1", checkout.getStringExtra("total"));
    }

    /**
     * A driver app: init hands it the pending result, a payment the request with init's currency;
     * its answer comes back under the request code. Returns the request JSON it got.
     */
    JsonObject driverPays(String block, String init, String pkg, String action, String extra) throws Exception {
        // Installing first is what lets init find the driver in this package.
        install(pkg);
        page.call("init", "{\"" + block + "\":" + init + "}");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(pkg, started.getPackage());
        assertEquals(action, started.getAction());
        // The extra named extra + ".PI" carries what the driver needs to answer.
        assertTrue(started.hasExtra(extra + ".PI"));

        // The request asks for currency 1, yet the callers' assertions see init's currency (980 or
        // "UAH") in PAY_JSON.
        page.call("bankingPayment", "{\"protocol\":\"" + block + "\",\"cashless\":12.5,\"" + block + "\":{\"command\":\"cardPayment\",\"currency\":1}}");
        // The payment is the next started service, and its PAY_JSON extra holds the request as a
        // JSON string.
        return JsonParser.parseString(shadowOf(app).getNextStartedService().getStringExtra(extra + ".PAY_JSON")).getAsJsonObject();
    }

    @Test
    public void smartPosDriverPays() throws Exception {
        JsonObject request = driverPays("smart_pos", "{\"isUsage\":true,\"currency\":980}", "pro.renbevia.smartpaydriver",
                "pro.renbevia.smartpaydriver.action.PAY", "pro.renbevia.smartpaydriver.extra");
        // A numeric currency from init stays an int in the request, and cashless keeps 12.5
        // exactly.
        assertEquals(980, request.getAsJsonObject("smart_pos").get("currency").getAsInt());
        assertEquals(12.5, request.get("cashless").getAsDouble(), 0);

        driverAnswers(113, -1, "{'status':0,'errorCode':0,'trxNumber':'42'}");
        // Request code 113 belongs to this driver. With status 0, only trxNumber reaches the page;
        // status and errorCode are left out.
        assertEquals("app.banking.protocols.smart_pos.success('{\"trxNumber\":\"42\"}');", last());
    }

    @Test
    public void ingenicoAposDriverPays() throws Exception {
        JsonObject request = driverPays("ingenico_apos", "{\"isUsage\":true,\"currency\":\"UAH\"}", "pro.renbevia.ingenicoapos",
                "pro.renbevia.ingenico_apos_driver.action.PAY", "pro.renbevia.ingenico_apos_driver.extra");
        assertEquals("UAH", request.getAsJsonObject("ingenico_apos").get("currency").getAsString());

        driverAnswers(114, -1, "{'status':0,'resultData':{'purchaseUUID':'u-1','amount':1250}}");
        // Code 114. Only the content of resultData reaches the page, under a protocol name
        // different from the init block's.
        assertEquals("app.banking.protocols.android_ingenico_smart_sdk_ua.success('{\"purchaseUUID\":\"u-1\",\"amount\":1250}');", last());
    }

    @Test
    public void ssiPrivatBankDriverPays() throws Exception {
        JsonObject request = driverPays("ssi_privatbank", "{\"isUsage\":true,\"currency\":980}", "pro.renbevia.ssiprivatbank",
                "pro.renbevia.ssiprivatbank.action.PAY", "pro.renbevia.ssiprivatbank.extra");
        assertEquals(980, request.getAsJsonObject("ssi_privatbank").get("currency").getAsInt());

        driverAnswers(115, -1, "{'status':0,'rrn':'123','merchIdx':1,'amount':12.5}");
        // Code 115. status is dropped, and the other fields come back sorted as amount, merchIdx,
        // rrn instead of in the driver's order.
        assertEquals("app.banking.protocols.android_verifone_ssi_privatbank_x990.success('{\"amount\":12.5,\"merchIdx\":1,\"rrn\":\"123\"}');", last());
    }

    @Test
    public void driverAppErrorsAndMissingDriversReachThePage() throws Exception {
        // No driver package is installed here.
        page.call("init", "{\"smart_pos\":{\"isUsage\":true},\"ingenico_apos\":{\"isUsage\":true},\"ssi_privatbank\":{\"isUsage\":true}}");
        page.idle();
        // For each block, init yields both a protocol error code (4, 3, 4) and an app.main.error
        // message; containsAll ignores their order.
        assertTrue(page.scripts().containsAll(Arrays.asList(
                "app.banking.protocols.smart_pos.error('4');", "app.main.error(\"No SmartPosDriver installed\")",
                "app.banking.protocols.android_ingenico_smart_sdk_ua.error('3');", "app.main.error(\"No IngenicoAPOS Driver installed\")",
                "app.banking.protocols.android_verifone_ssi_privatbank_x990.error('4');", "app.main.error(\"No SSIPrivatBank driver installed\")")));

        // Even with no driver installed, answers under the drivers' request codes still reach the
        // page.
        driverAnswers(113, 0, "{'status':1,'errorCode':7}");
        assertEquals("app.banking.protocols.smart_pos.error('7');", last());
        driverAnswers(114, 0, "{'status':1,'errorCode':2}");
        assertEquals("app.banking.protocols.android_ingenico_smart_sdk_ua.error('2');", last());
        driverAnswers(115, 0, "{'status':1,'error':'Declined'}");
        // With status 1, the first two drivers report errorCode and the last reports its error
        // text.
        assertEquals("app.banking.protocols.android_verifone_ssi_privatbank_x990.error('Declined');", last());
    }
}
