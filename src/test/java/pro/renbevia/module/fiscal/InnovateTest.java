/*
 * Drives the innovate protocol end to end under Robolectric. Each test sends a JSON command
 * through the page's fiscalOperation call and waits for one more answer on the RESULT channel. It
 * then checks that answer against the journal the installed register keeps. setUp installs the
 * register before starting the page, then registers device inn1 with isUsage true; tearDown sends
 * the same device description switched off. The register and page are made anew in setUp, so check
 * numbers and journal contents in one test do not depend on another.
 */
package pro.renbevia.module.fiscal;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.zensatec.spvva.appservk.KriptonRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import page.Innovate;
import page.Page;
import page.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InnovateTest {
    /**
     * Channel name under which the page's answers arrive; run counts and awaits answers by it.
     */
    static final String RESULT = "app.print.protocols.innovate.ReturnCommand";
    /**
     * The only "true" in this JSON is the value of isUsage, which is what tearDown's plain replace
     * relies on to switch the device off.
     */
    static final String DEVICE = "{\"os\":\"android\",\"type\":\"rro\",\"isUsage\":true,\"deviceId\":\"inn1\",\"protocol\":\"innovate\"}";
    /**
     * Format with two slots, quantity then discountOrAllowance; "30.50" occurs once, so a replace
     * on it changes only the price. String.format(COFFEE, 2, 1) gives two items with a discount of
     * 1, journaled as "Кава 2.000 x 30.50 = 61.00" and "DISCOUNT 1.00".
     */
    static final String COFFEE = "{\"type\":\"position\",\"code\":5,\"name\":\"Кава\",\"tax\":1,\"unit\":\"шт\",\"uktzed\":\"0901\","
            + "\"barcode\":\"482\",\"quantity\":%s,\"price\":\"30.50\",\"discountOrAllowance\":%s}";

    private KriptonRegister register;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The register is installed before the page starts, so the page's first initDevice already
        // finds it.
        register = Innovate.install();
        page = Page.start(null);
        page.call("initDevice", DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        page.call("initDevice", DEVICE.replace("true", "false"));
    }

    @Test
    public void receiptsCashTextAndReportsThroughTheService() throws Exception {
        // Worked sum: 2 x 30.50 = 61.00 less the 1.00 discount is 60.00, and 1.015 x 4.35 =
        // 4.41525 rounds to 4.42, so the total is 64.42. Payments of 55 + 10 = 65 leave 0.58
        // change, as the journal asserts.
        JsonObject sale = run("sell", ",\"items\":[" + String.format(COFFEE, 2, 1) + "," + String.format(COFFEE, 1.015, 0).replace("30.50", "4.35") + "],"
                + "\"payments\":[{\"type\":\"cash\",\"sum\":55},{\"type\":\"cashless\",\"sum\":10,\"rrn\":777}]");
        JsonObject sellReturn = run("sellReturn", ",\"items\":[" + String.format(COFFEE, 1, 0) + "],"
                + "\"payments\":[{\"type\":\"cash\",\"sum\":30.5}]");
        run("cashIn", ",\"cashSum\":100");
        // The sum is sent negative, yet the journal below records "CASH OUT 20.00".
        run("cashOut", ",\"cashSum\":-20");
        run("openDrawer", "");
        run("nonFiscal", ",\"items\":[{\"type\":\"text\",\"text\":\"Дякуємо\"},{\"type\":\"text\",\"text\":\"за покупку\"}]");
        JsonObject x = run("reportX", "");
        JsonObject z = run("reportZ", "");

        // The whole answer is compared as a string, so key order and the description text must
        // match exactly.
        assertEquals("{\"status\":\"done\",\"errorCode\":\"0000\",\"errorDescription\":\"Без ошибок. Возвращается при успешном"
                + " выполнии всех команд.\",\"checkNumb\":1}", sale.toString());
        assertEquals(2, sellReturn.get("checkNumb").getAsInt());
        assertEquals(Arrays.asList("done", "done"), Arrays.asList(x.get("status").getAsString(), z.get("status").getAsString()));
        // Drawer cash traced: 55.00 cash less 0.58 change is 54.42; the 30.50 return gives 23.92;
        // +100 and -20 gives the 103.92 both reports show.
        assertEquals(Arrays.asList("SALE operator Касир", "Кава 2.000 x 30.50 = 61.00", "DISCOUNT 1.00", "Кава 1.015 x 4.35 = 4.42", "TOTAL 64.42",
                "CASH 55.00", "CARD 10.00 RRN 777", "CHANGE 0.58", "CHECK 1 TOTAL 64.42",
                "RETURN operator Касир", "DRAWER OPENED", "Кава 1.000 x 30.50 = 30.50", "TOTAL 30.50", "CASH 30.50", "CHECK 2 TOTAL 30.50",
                "CASH IN 100.00", "CASH OUT 20.00", "DRAWER OPENED", "Дякуємо", "за покупку", "CUT",
                "X REPORT documents 4 cash 103.92", "Z REPORT documents 4 cash 103.92"), register.journal);
    }

    @Test
    public void theRegistersErrorCodeReachesThePageWithItsDescription() throws Exception {
        JsonObject refused = run("sellReturn", ",\"items\":[" + String.format(COFFEE, 1, 0) + "],"
                + "\"payments\":[{\"type\":\"cash\",\"sum\":30.5}]"); // the drawer is empty
        JsonObject x = run("reportX", ""); // that return is still open

        // A cash return on an empty drawer is refused with code 080B and its description passed
        // through to the page.
        assertEquals(Arrays.asList("error", "080B", "Недостаточно наличности для выполнения операции"), fields(refused));
        // Only status and code are checked here, because the description of 000B is not pinned by
        // this test.
        assertEquals(Arrays.asList("error", "000B"), fields(x).subList(0, 2));
    }

    @Test
    public void aZReportAnswersForItselfNotForTheCommandBefore() throws Exception {
        run("cashOut", ",\"cashSum\":-500"); // refused: the drawer is empty

        JsonObject z = run("reportZ", "");

        // The Z answer carries its own 0000, not the refusal left by the cashOut just before it.
        assertEquals(Arrays.asList("done", "0000"), fields(z).subList(0, 2));
        // The Z line is the journal's last entry, with no documents counted after the refused cash
        // out.
        assertEquals("Z REPORT documents 0 cash 0", register.journal.get(register.journal.size() - 1));
    }

    private JsonObject run(String command, String data) throws Exception {
        // Counting answers before the call and awaiting n + 1 makes the returned one belong to
        // this command rather than an earlier one.
        int n = Answers.of(page, RESULT).size();
        page.call("fiscalOperation", "{\"deviceId\":\"inn1\",\"innovateData\":{\"command\":\"" + command + "\"" + data + "}}");
        List<JsonObject> answers = Answers.await(page, RESULT, n + 1);
        // The newest answer is the last in the list.
        return answers.get(answers.size() - 1);
    }

    /**
     * Returns status, code and description in that order; an answer missing any of them fails with
     * a NullPointerException.
     */
    private static List<String> fields(JsonObject answer) {
        return Arrays.asList(answer.get("status").getAsString(), answer.get("errorCode").getAsString(),
                answer.get("errorDescription").getAsString());
    }
}
