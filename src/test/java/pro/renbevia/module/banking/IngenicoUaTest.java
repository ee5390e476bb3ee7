/*
 * Checks the ingenico_ua protocol against a local BposTerminal, with a fresh terminal and page for
 * each test. init points the protocol at the terminal's port and uses reflection to cut the
 * adapter's poll interval and command pause to 30 ms. pay then sends a bankingPayment and waits
 * for the script that ends it. The tests cover sale, refund and shift close, the paired-device
 * list, host declines and connection errors, and a mode that returns Base64 receipts.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import page.Page;
import page.Paired;
import page.RecordingWebView;
import servers.BposTerminal;

/** ingenico_ua through BPosCommands and BPOSLib, against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class IngenicoUaTest {
    /**
     * Prefix of every result script this protocol sends to the page.
     */
    static final String PAGE = "app.banking.protocols.android_ingenico_bpos_sdk_ua.";

    BposTerminal terminal;
    Page page;

    @Before
    public void start() throws Exception {
        terminal = BposTerminal.start("127.0.0.1", 0);
        page = Page.start(null);
    }

    @After
    public void stop() throws Exception {
        terminal.close();
        page.controller.pause().stop().destroy();
    }

    /** init with the terminal's address; the polls and pauses (2 s each) are cut for the test. */
    void init(String flags) throws Exception {
        // flags is appended raw after the port, so a non-empty value must begin with a comma.
        page.call("init", "{\"ingenico_ua\":{\"ingenico\":true,\"ip\":\"127.0.0.1\",\"port\":\"" + terminal.port() + "\"" + flags + "}}");
        // Reads the private adapter field from the activity, then its command object.
        Object commands = ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "ingenicoUaAdapter"), "bPosCommands");
        // 30L boxes to a Long, so the value matches the long fields it replaces.
        ReflectionHelpers.setField(commands, "pollIntervalMs", 30L);
        ReflectionHelpers.setField(commands, "commandPauseMs", 30L);
    }

    /** Makes the request and returns the script that ends it (success or error). */
    String pay(String ingenico, double cashless) throws Exception {
        // Only scripts from this index on count, so an earlier request's result is never taken for
        // this one.
        int from = page.scripts().size();
        page.call("bankingPayment", "{\"protocol\":\"ingenico_ua\",\"cashless\":" + cashless + ",\"ingenico\":" + ingenico + "}");
        // Up to 1500 rounds of 20 ms, about 30 s, rescanning the new scripts on each round.
        for (int i = 0; i < 1500; i++) {
            for (String s : page.scripts().subList(from, page.scripts().size())) {
                if (s.startsWith(PAGE + "success") || s.startsWith(PAGE + "error")) {
                    Scripts.settle(page);
                    return s;
                }
            }
            page.waitFor(20);
        }
        throw new AssertionError("no result");
    }

    static JsonObject success(String script) {
        assertTrue(script, script.startsWith(PAGE + "success('"));
        // Takes the text between the first and last single quote, so success('{"amount":1250}')
        // yields {"amount":1250}.
        return JsonParser.parseString(script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''))).getAsJsonObject();
    }

    @Test
    public void paysRefundsAndClosesTheShift() throws Exception {
        init("");

        JsonObject sale = success(pay("{\"command\":\"cardPayment\",\"merchId\":1}", 12.5));
        // 12.5 comes back as 1250, in minor units.
        assertEquals(1250, sale.get("amount").getAsInt());
        assertEquals("4111********1111", sale.get("cardNumber").getAsString());
        // status('1') was sent while the sale ran.
        assertTrue(page.scripts().contains(PAGE + "status('1');"));

        // The refund names the sale's rrn and 500 of its 1250. cashless is 0 because the amount
        // sits in refundData.
        JsonObject refund = success(pay("{\"command\":\"cardRefund\",\"refundData\":{\"amount\":500,\"merchIdx\":1,\"rrn\":\""
                + sale.get("rrn").getAsString() + "\"}}", 0));
        assertEquals(500, refund.get("amount").getAsInt());

        assertEquals(PAGE + "success('');", pay("{\"command\":\"closeShift\",\"merchId\":1}", 0));
    }

    @Test
    public void listsThePairedTerminals() throws Exception {
        // Registered before init, and the result lists the name, not the address.
        Paired.put("00:11:22:33:44:55", "iCT250");
        init("");

        assertEquals("[\"iCT250\"]", page.call("ingenico_ua_getDevices"));
    }

    @Test
    public void reportsTheHostsResponseCodeOrTheLibrarysErrorCode() throws Exception {
        init("");

        // declined by the host (LastErrorCode 0x04): its response code
        assertEquals(PAGE + "error('51');", pay("{\"command\":\"cardPayment\",\"merchId\":1}", 20000));
        // A refund of rrn 1 is also refused by the host, here with code 12.
        assertEquals(PAGE + "error('12');", pay("{\"command\":\"cardRefund\",\"refundData\":{\"amount\":100,\"merchIdx\":1,\"rrn\":\"1\"}}", 0));

        // no terminal: the library's own error code
        terminal.close();
        // With the terminal closed the connection fails, and the library's own code 1 is passed
        // on.
        assertEquals(PAGE + "error('1');", pay("{\"command\":\"cardPayment\",\"merchId\":1}", 12.5));
    }

    @Test
    public void privatBankWithoutPrinterReturnsTheReceiptsAndRefundsOnTheRefundMerchant() throws Exception {
        // The extra flags switch on receipt return and the refund merchant seen below.
        init(",\"isPrivatBank\":true,\"isNoPrinter\":true");

        JsonObject sale = success(pay("{\"command\":\"cardPayment\",\"merchId\":1}", 12.5));
        // receipt is Base64 of UTF-8 text, and 12.5 appears in it as AMOUNT 12.50.
        String receipt = new String(Base64.getDecoder().decode(sale.get("receipt").getAsString()), StandardCharsets.UTF_8);
        assertTrue(receipt, receipt.startsWith("PURCHASE\n") && receipt.contains("AMOUNT 12.50"));

        JsonObject refund = success(pay("{\"command\":\"cardRefund\",\"refundData\":{\"amount\":1250,\"rrn\":\""
                + sale.get("rrn").getAsString() + "\"}}", 0));
        // No merchIdx was given, yet the refund comes back on merchant 2.
        assertEquals(2, refund.get("merchIdx").getAsInt());
        assertFalse(refund.get("receipt").getAsString().isEmpty());

        JsonObject shift = success(pay("{\"command\":\"closeShift\",\"merchId\":1}", 0));
        assertTrue(new String(Base64.getDecoder().decode(shift.get("receipt").getAsString())).contains("OPERATIONS 1"));
    }
}
