/*
 * Drives the fiscal bridge of a test page and checks what reaches the driver fakes and what the
 * app sends back to the page. The atol calls go through the older driver, whose static JOURNAL
 * records each receipt; the atol_10 calls go through a driver that init opens on its own thread,
 * whose JOURNAL records each task. Replies arrive as scripts, so each test waits on a journal
 * entry, a script count or Answers before it asserts. The journal and open check are static and
 * cleared before each test; the shift time is put back by the one test that sets it to open.
 */
package pro.renbevia.module.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import page.Page;
import page.RecordingWebView;
import page.Result;
import pro.renbevia.Waits;
import ru.obvonex.drivers10.fptr.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AtolTest {
    /**
     * Device settings. The settings-screen test expects them back character for character.
     */
    static final String SETTINGS = "{\"Model\":\"57\",\"ConnectionType\":\"3\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"5555\"}";
    /**
     * Filled in order with the command, the cash sum, the card sum and the quantity. Price is 40
     * and Amount is fixed at 80.
     */
    static final String SALE = "{\"Command\":\"%s\",\"Cash\":%s,\"NonCash\":%s,\"TaxVariant\":2,\"AddNonfiscalCheck\":true,"
            + "\"Settings\":" + SETTINGS + ",\"CheckStrings\":[{\"Register\":{\"Tax\":1,\"Name\":\"Молоко\",\"Price\":40,"
            + "\"Quantity\":%s,\"Amount\":80}}],\"slipCheck\":[{\"type\":\"text\",\"text\":\"Дякуємо\",\"alignment\":1}]}";
    /**
     * One position at 75 × 2 = 150, paid in cash.
     */
    static final String TASK = "{\"type\":\"sell\",\"items\":[{\"type\":\"position\",\"name\":\"Чай\",\"price\":75,\"quantity\":2,"
            + "\"amount\":150}],\"payments\":[{\"type\":\"cash\",\"sum\":150}]}";

    private Page page;

    @Before
    public void setUp() {
        // Static state outlives a single test, so the journal and any open check are cleared
        // before each test.
        com.obvonex.drivers.fptr.Fptr.JOURNAL.clear();
        ReflectionHelpers.setStaticField(com.obvonex.drivers.fptr.Fptr.class, "check", null); // no check left open
        page = Page.start(null);
    }

    /** Waits until the driver that init opens on its own thread is open. */
    private void opened() throws InterruptedException {
        Waits.until(page, () -> {
            // Reaches into the activity's atol10 field, then that object's iFptr; it is null until
            // the driver thread has created it.
            Object driver = ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "atol10"), "iFptr");
            return driver != null && ReflectionHelpers.<Boolean>getField(driver, "opened");
        });
    }

    @Test
    public void saleThroughTheAtol9Driver() throws Exception {
        // Cash 100 against 80 (2 × 40) gives CHANGE 20.00. TaxVariant 2 appears as TAG 1055 2, and
        // the slipCheck text is printed before TOTAL. A sale that succeeds sends no script to the
        // page.
        page.call("atol", String.format(SALE, "RegisterCheck", 100, 0, 2));

        Waits.until(page, () -> journal().contains("CHANGE 20.00"));
        assertEquals("SALE\nTAG 1055 2\nМолоко 2 x 40.00 = 80.00 TAX1\nPAYMENT 0 100.00\nДякуємо\nTOTAL 80.00\nCHANGE 20.00", journal());
        assertTrue(page.scripts().isEmpty());
    }

    @Test
    public void atol9DriverErrorsReachThePage() throws Exception {
        page.call("atol", String.format(SALE, "Return", 0, 10, 2)); // the card payment does not cover it
        // The second call waits for the first error, so the two scripts arrive in the order
        // asserted.
        Waits.until(page, () -> page.scripts().size() == 1);
        // Quantity 0 is refused with code -6.
        page.call("atol", String.format(SALE, "RegisterCheck", 100, 0, 0));

        Waits.until(page, () -> page.scripts().size() == 2);
        assertEquals(Arrays.asList("app.main.error('[-3835] The payments do not cover the check')",
                "app.main.error('[-6] Invalid parameter (Quantity)')"), page.scripts());
    }

    @Test
    public void atol9OpeningAShiftThatIsOpenIsAnError() throws Exception {
        // A shift opened just now makes OpenSession fail.
        ReflectionHelpers.setStaticField(com.obvonex.drivers.fptr.Fptr.class, "shiftOpenedAt", System.currentTimeMillis());
        try {
            page.call("atol", String.format(SALE, "OpenSession", 0, 0, 2));

            Waits.until(page, () -> page.scripts().size() == 1);
            assertEquals(Arrays.asList("app.main.error('[-3821] The shift is already open')"), page.scripts());
        } finally {
            // setUp does not reset the shift time, so it is put back here even when the test
            // fails.
            ReflectionHelpers.setStaticField(com.obvonex.drivers.fptr.Fptr.class, "shiftOpenedAt", -1L);
        }
    }

    @Test
    public void atol9SaleAfterAShiftOf24HoursClosesItFirst() throws Exception {
        // A shift opened 25 hours ago makes the driver write a Z REPORT before the sale, so the
        // journal holds two entries. Cash 80 equals the total, so no CHANGE line follows.
        ReflectionHelpers.setStaticField(com.obvonex.drivers.fptr.Fptr.class, "shiftOpenedAt", System.currentTimeMillis() - 25 * 3600_000L);

        page.call("atol", String.format(SALE, "RegisterCheck", 80, 0, 2));

        Waits.until(page, () -> com.obvonex.drivers.fptr.Fptr.JOURNAL.size() == 2);
        assertEquals("Z REPORT", com.obvonex.drivers.fptr.Fptr.JOURNAL.get(0));
        assertTrue(journal().startsWith("SALE\n") && journal().endsWith("TOTAL 80.00"));
        assertTrue(page.scripts().isEmpty());
    }

    @Test
    public void taskThroughTheAtol10DriverGivesTheReceipt() throws Exception {
        page.call("init", "{\"atol\":{\"atol\":true,\"settings\":" + SETTINGS + "}}");
        opened();

        page.call("atol_10", TASK);

        JsonObject receipt = Answers.await(page, "app.print.protocols.atol_10.ReturnCommand", 1).get(0);
        // The receipt sum is 150.0, matching the task's one position and cash payment.
        assertEquals(Arrays.asList("done", 0, 1, 150.0), Arrays.asList(receipt.get("status").getAsString(),
                receipt.get("errorCode").getAsInt(), receipt.get("receiptType").getAsInt(), receipt.get("receiptSum").getAsDouble()));
        assertTrue(receipt.get("documentNumber").getAsLong() > 0 && !receipt.get("fiscalSign").getAsString().isEmpty());
        List<String> tasks = ru.obvonex.drivers10.fptr.Fptr.JOURNAL;
        // Parsed JSON is compared, so only the content of the task must reach the driver, not its
        // spacing.
        assertEquals(JsonParser.parseString(TASK), JsonParser.parseString(tasks.get(tasks.size() - 1)));
    }

    @Test
    public void atol10ErrorsComeBackAsErrorReplies() throws Exception {
        // The opening failure is itself one ReturnCommand reply, so it is awaited before the task
        // is sent. Otherwise the count of 2 below could be reached in a different order.
        page.call("init", "{\"atol\":{\"atol\":true,\"settings\":\"57\"}}"); // settings that are not a JSON object
        Answers.await(page, "app.print.protocols.atol_10.ReturnCommand", 1); // the driver fails to open on its own thread
        page.call("atol_10", TASK);

        List<JsonObject> replies = Answers.await(page, "app.print.protocols.atol_10.ReturnCommand", 2);
        // The first reply reports the failed opening with code 2; the second reply, for the task,
        // carries code 1.
        assertEquals("{\"status\":\"error\",\"errorCode\":2,\"errorDescription\":\"Invalid settings\",\"documentNumber\":0,"
                + "\"receiptType\":0,\"receiptSum\":0.0}", replies.get(0).toString());
        assertEquals(Arrays.asList("error", 1), Arrays.asList(replies.get(1).get("status").getAsString(), replies.get(1).get("errorCode").getAsInt()));
    }

    @Test
    public void theSettingsScreenOpensWithTheSettingsAndGivesThemBack() throws Exception {
        page.call("init", "{\"atol\":{\"atol\":true,\"settings\":" + SETTINGS + "}}");
        opened();

        page.call("atol_settings_activity");

        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(SETTINGS, started.intent.getStringExtra("DEVICE_SETTINGS"));
        // The screen is only created, not resumed, and its result is fed back to the page. The
        // page then gets the same settings it sent.
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, started.intent).create().get();
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        page.idle();
        assertEquals(Arrays.asList("app.print.protocols.atol_10.ReturnSettings('" + SETTINGS + "')"), page.scripts());
    }

    @Test
    public void theTaskGoesToTheDriverAppAndItsAnswerComesBack() throws Exception {
        page.call("atol_apk", TASK);

        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("ru.obvonex.drivers10.service.PROCESS_TASK", TASK),
                Arrays.asList(started.getAction(), started.getStringExtra("PARAM_REQUEST")));
        // The first result has resultCode -1, Activity.RESULT_OK, and its PARAM_RESULT text is
        // passed on as is. The second has resultCode 0 and no extra, and comes back as '{}'.
        Result.run(page, args("[106, -1, {\"PARAM_RESULT\": \"{\\\"documentNumber\\\":12}\"}]"));
        Result.run(page, args("[106, 0, {}]"));
        assertEquals(Arrays.asList("app.print.protocols.atol_apk.ReturnCommand('{\"documentNumber\":12}')",
                "app.print.protocols.atol_apk.ReturnCommand('{}')"), page.scripts());
    }

    @Test
    public void theDriverAppOpensOrTheAppSaysItIsNotInstalled() throws Exception {
        page.call("atol_settings_apk");
        page.idle();
        // With no launcher entry for the driver package, the app shows a toast and starts nothing.
        assertEquals("Приложение Atol не установлено", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page.activity).peekNextStartedActivity());

        ComponentName driver = new ComponentName("ru.obvonex.drivers10.service", "ru.obvonex.drivers10.service.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the driver's main activity with a launcher filter in the shadow package
        // manager, so the second call finds and starts it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(driver);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(driver, launcher);
        page.call("atol_settings_apk");

        assertEquals(driver, shadowOf(page.activity).getNextStartedActivity().getComponent());
    }

    /**
     * Returns the newest journal entry, or "" while the journal is empty, so a wait can poll it
     * before anything is written.
     */
    private static String journal() {
        List<String> journal = com.obvonex.drivers.fptr.Fptr.JOURNAL;
        return journal.isEmpty() ? "" : journal.get(journal.size() - 1);
    }

    /**
     * Parses the argument list that Result.run expects: request code, result code and extras.
     */
    private static JsonArray args(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }
}
