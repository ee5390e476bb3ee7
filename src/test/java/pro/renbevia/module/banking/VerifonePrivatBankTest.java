/*
 * Drives payments, refunds and a shift close through the page bridge against a local JSON terminal
 * server, over TCP and over a USB serial device mapped onto that same server's port. Each test
 * builds its page with start, which opens the server with the test's settings and sends the init
 * that picks the path. The request builders come from VerifoneTest, and the waits and JSON reading
 * come from Scripts. Results are read from the scripts the page receives, counted by prefix
 * because each success adds one more.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.renbevia.module.banking.Scripts.await;
import static pro.renbevia.module.banking.Scripts.json;
import static pro.renbevia.module.banking.Scripts.settle;
import static pro.renbevia.module.banking.Scripts.receipt;
import static pro.renbevia.module.banking.VerifoneTest.pay;
import static pro.renbevia.module.banking.VerifoneTest.refund;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import page.Page;
import page.RecordingWebView;
import page.Usb;
import servers.JsonTerminal;

/** Verifone PrivatBank terminals (JSON + NUL frames) over TCP and USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VerifonePrivatBankTest {
    /**
     * The TCP and USB paths answer under different prefixes, so a result sent on the wrong path
     * makes the await time out.
     */
    private static final String IP = "app.banking.protocols.windows_verifone_ip.";
    private static final String USB = "app.banking.protocols.android_verifone_usb.";
    /**
     * Set by start and closed after each test, so every test begins with start.
     */
    private JsonTerminal terminal;

    @After
    public void stop() throws Exception {
        terminal.close();
    }

    /**
     * Starts the server on a free port (0) and maps the USB device id to that port, so both paths
     * reach the same server. The init sends the device id when usb is true, or the ip and the port
     * as a string when it is false. settings go to the server unchanged.
     */
    private Page start(boolean usb, String... settings) throws Exception {
        terminal = JsonTerminal.start("127.0.0.1", 0, settings);
        Usb.attach("8201_4660", "127.0.0.1:" + terminal.port());
        Page page = Page.start(null);
        page.call("init", "{\"verifone\":{\"isUsage\":true,\"isPrivatBank\":true,"
                + (usb ? "\"device\":\"8201_4660\"" : "\"ip\":\"127.0.0.1\",\"port\":\"" + terminal.port() + "\"")
                + ",\"model\":\"vx520\",\"currency\":980}}");
        return page;
    }

    @Test
    public void tcpPaymentIsApprovedWithTheTerminalsFieldsAfterItsStatus() throws Exception {
        // delay=1700 holds the terminal's answer back, and the test expects the status script to
        // arrive before the result.
        Page page = start(false, "delay=1700");

        page.call("bankingPayment", pay(12.5));

        assertEquals(IP + "statuscode('1');", await(page, IP + "statuscode("));
        JsonObject result = json(await(page, IP + "success("));
        // 12.5 is sent as the string 12.50 and comes back in cents: 1250.
        assertEquals(1250, result.get("amount").getAsInt());
        assertEquals(1, result.get("merchIdx").getAsInt());
        assertEquals("500000000001", result.get("rrn").getAsString());
        assertEquals("000001", result.get("invoice").getAsString());
        assertEquals("B00001", result.get("authorizationCode").getAsString());
        assertEquals("MERCHANT1", result.get("merchantID").getAsString());
        assertEquals("T0000002", result.get("terminalID").getAsString());
        assertEquals("424242******4242", result.get("cardNumber").getAsString());
        assertEquals(false, result.get("isSignature").getAsBoolean());
        assertTrue(receipt(result, "UTF-8").startsWith("MERCHANT1\nT0000002\n\u041e\u041f\u041b\u0410\u0422\u0410 12.50\n"));
        // The first frame the server got is step 0 of a Purchase, with the amount at two decimals
        // and merchant 1 taken from pay's merchId.
        assertTrue(terminal.received.get(0), terminal.received.get(0).startsWith(
                "{\"step\":0,\"method\":\"Purchase\",\"params\":{\"amount\":\"12.50\",\"merchantId\":\"1\",\"discount\":\"\"}"));
    }

    @Test
    public void tcpDeclineRefundAndCloseShift() throws Exception {
        // With limit=10000, pay(100.01) (10001 cents) is declined with code 51 and pay(100) (10000
        // cents) is approved.
        Page page = start(false, "delay=0", "limit=10000");

        page.call("bankingPayment", pay(100.01));
        assertEquals(IP + "error('51');", await(page, IP + "error("));
        // Waits until no banking thread runs, so the next command does not overlap the last one on
        // the terminal.
        settle(page);
        page.call("bankingPayment", pay(100));
        String rrn = json(await(page, IP + "success(")).get("rrn").getAsString();
        settle(page);
        page.call("bankingPayment", refund(10000, rrn));
        // Count 2 skips the purchase's success script, which is still in the page's list.
        JsonObject refunded = json(await(page, IP + "success(", 2));
        assertEquals(10000, refunded.get("amount").getAsInt());
        assertTrue(receipt(refunded, "UTF-8").contains("\u041f\u041e\u0412\u0415\u0420\u041d\u0415\u041d\u041d\u042f 100.00"));
        settle(page);
        page.call("bankingPayment", "{\"protocol\":\"verifone\",\"verifone\":{\"command\":\"closeShift\",\"merchId\":1}}");

        // Count 3 is the shift close, which answers with a zero amount and merchIdx 0 rather than
        // the merchant sent.
        assertEquals(IP + "success('{\"amount\":0,\"merchIdx\":0}');", await(page, IP + "success(", 3));
    }

    @Test
    public void usbPaymentAndRefundAreApproved() throws Exception {
        Page page = start(true, "delay=0");

        page.call("bankingPayment", pay(3));
        JsonObject paid = json(await(page, USB + "success("));
        assertEquals(300, paid.get("amount").getAsInt());
        assertEquals("MERCHANT1", paid.get("merchantID").getAsString());
        settle(page);
        page.call("bankingPayment", refund(300, paid.get("rrn").getAsString()));
        JsonObject refunded = json(await(page, USB + "success(", 2));
        assertEquals("500000000002", refunded.get("rrn").getAsString());
        settle(page);
        page.call("bankingPayment", refund(300, paid.get("rrn").getAsString()));

        // A second refund of the same rrn is refused with code 12.
        assertEquals(USB + "error('12');", await(page, USB + "error("));
    }
}
