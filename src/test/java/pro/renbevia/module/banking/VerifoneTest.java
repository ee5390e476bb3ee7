/*
 * Checks the framed terminal protocol through the page bridge, against a local terminal server
 * reached over TCP and over a USB serial device mapped to that server. startTcp and startUsb each
 * start the server with the test's settings and send the init for one path. pay and refund build
 * the bankingPayment requests, and VerifonePrivatBankTest reuses them. Each command waits for its
 * result script and then for settle before the next one, and the server's received list shows the
 * frames the app wrote.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.renbevia.module.banking.Scripts.await;
import static pro.renbevia.module.banking.Scripts.json;
import static pro.renbevia.module.banking.Scripts.settle;
import static pro.renbevia.module.banking.Scripts.receipt;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import page.Page;
import page.Usb;
import page.RecordingWebView;
import pro.renbevia.Waits;
import servers.VerifoneTerminal;

/** Verifone terminals (STX/ETX/LRC frames) over TCP and USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VerifoneTest {
    /**
     * Prefix for the TCP path; the USB tests use their own local prefix.
     */
    private static final String IP = "app.banking.protocols.android_verifone_ip.";
    /**
     * Set by startTcp or startUsb and closed in stop after every test.
     */
    private VerifoneTerminal terminal;

    @After
    public void stop() throws Exception {
        terminal.close();
    }

    /**
     * The init names the ip and the server's port as a string; isPrivatBank false selects this
     * framed protocol rather than the JSON one.
     */
    private Page startTcp(String... settings) throws Exception {
        terminal = VerifoneTerminal.start("127.0.0.1", 0, settings);
        Page page = Page.start(null);
        page.call("init", "{\"verifone\":{\"isUsage\":true,\"isPrivatBank\":false,\"ip\":\"127.0.0.1\",\"port\":\""
                + terminal.port() + "\",\"model\":\"vx675\",\"currency\":980}}");
        return page;
    }

    private Page startUsb(String... settings) throws Exception {
        terminal = VerifoneTerminal.start("127.0.0.1", 0, settings);
        // Maps device id 8200_4660 to the server's address, so the init below names only the
        // device and still reaches the same server as TCP.
        Usb.attach("8200_4660", "127.0.0.1:" + terminal.port());
        Page page = Page.start(null);
        page.call("init", "{\"verifone\":{\"isUsage\":true,\"isPrivatBank\":false,\"device\":\"8200_4660\",\"model\":\"vx675\",\"currency\":980}}");
        return page;
    }

    /**
     * amount is concatenated as a Java double: pay(19.99) sends cashless 19.99, while pay(20)
     * sends 20.0.
     */
    static String pay(double amount) {
        return "{\"protocol\":\"verifone\",\"cashless\":" + amount + ",\"verifone\":{\"command\":\"cardPayment\",\"merchId\":1}}";
    }

    /**
     * refundData carries the amount in cents, merchIdx 1 and the rrn of the purchase being
     * refunded.
     */
    static String refund(int cents, String rrn) {
        return "{\"protocol\":\"verifone\",\"verifone\":{\"command\":\"cardRefund\",\"refundData\":{\"amount\":" + cents
                + ",\"merchIdx\":1,\"rrn\":\"" + rrn + "\"}}}";
    }

    @Test
    public void tcpPaymentIsApprovedWithTheTerminalsFields() throws Exception {
        Page page = startTcp();

        page.call("bankingPayment", pay(19.99));

        // On TCP the argument is wrapped in single quotes, while on USB it is wrapped in double
        // quotes; Scripts.arg reads both.
        assertEquals(IP + "status('\u0412\u0441\u0442\u0430\u0432\u0442\u0435 \u043a\u0430\u0440\u0442\u043a\u0443');", await(page, IP + "status("));
        JsonObject result = json(await(page, IP + "success("));
        assertEquals(1999, result.get("amount").getAsInt());
        // The amount travels in cents as 12 zero-padded digits between 0x1C separators, so 19.99
        // becomes 000000001999.
        assertTrue(terminal.received.get(0), terminal.received.get(0).contains("\u001c000000001999\u001c"));
        assertEquals(1, result.get("merchIdx").getAsInt());
        assertEquals("400000000001", result.get("rrn").getAsString());
        assertEquals("424242******4242", result.get("cardNumber").getAsString());
        assertEquals("MERCHANT01", result.get("merchantID").getAsString());
        assertEquals("T0000001", result.get("terminalID").getAsString());
        assertEquals(false, result.get("isSignature").getAsBoolean());
        // This protocol's receipt decodes as cp1251, not UTF-8 as with the JSON terminal.
        String receipt = receipt(result, "cp1251");
        assertTrue(receipt, receipt.startsWith("MERCHANT01\nT0000001\n\u041e\u041f\u041b\u0410\u0422\u0410 19.99\n"));
        assertTrue(receipt, receipt.trim().endsWith("APPROVED"));
    }

    @Test
    public void tcpRefundNeedsAnApprovedPurchaseAndCloseShiftIsSent() throws Exception {
        // limit=50000 lets pay(20) (2000 cents) through and declines pay(500.01) (50001 cents)
        // with code 51 further down.
        Page page = startTcp("limit=50000");

        page.call("bankingPayment", pay(20));
        String rrn = json(await(page, IP + "success(")).get("rrn").getAsString();
        settle(page);
        page.call("bankingPayment", refund(2000, rrn));
        JsonObject refunded = json(await(page, IP + "success(", 2));
        // The refund's rrn is the purchase's with its last digit replaced by 2, so 400000000001
        // gives 400000000002.
        assertEquals(rrn.substring(0, 11) + "2", refunded.get("rrn").getAsString());
        assertTrue(receipt(refunded, "cp1251").contains("\u041f\u041e\u0412\u0415\u0420\u041d\u0415\u041d\u041d\u042f 20.00"));
        settle(page);
        page.call("bankingPayment", refund(2000, rrn));
        // Refunding an rrn that was already refunded gives code 12.
        assertEquals(IP + "error('12');", await(page, IP + "error("));
        settle(page);
        page.call("bankingPayment", pay(500.01));
        // Count 2 skips the refund's error script before it.
        assertEquals(IP + "error('51');", await(page, IP + "error(", 2));
        settle(page);
        page.call("bankingPayment", "{\"protocol\":\"verifone\",\"verifone\":{\"command\":\"closeShift\",\"merchId\":1}}");

        // The shift close is checked on the wire, as the frame STL10.01 followed by a separator.
        // Waits.until returns false on timeout, which fails this assertion and shows the frames
        // received.
        assertTrue(terminal.received.toString(), Waits.until(page, () -> terminal.received.contains("STL10.01\u001c")));
    }

    @Test
    public void usbPaymentIsApprovedWithTheTerminalsFields() throws Exception {
        Page page = startUsb();

        page.call("bankingPayment", pay(4.35));

        String usb = "app.banking.protocols.android_verifone_usb.";
        assertEquals(usb + "status(\"\u0412\u0441\u0442\u0430\u0432\u0442\u0435 \u043a\u0430\u0440\u0442\u043a\u0443\");", await(page, usb + "status("));
        JsonObject result = json(await(page, usb + "success("));
        assertEquals(435, result.get("amount").getAsInt());
        assertTrue(terminal.received.get(0), terminal.received.get(0).contains("\u001c000000000435\u001c"));
        assertEquals("400000000001", result.get("rrn").getAsString());
        assertEquals("MERCHANT01", result.get("merchantID").getAsString());
        assertTrue(receipt(result, "cp1251").startsWith("MERCHANT01\nT0000001\n\u041e\u041f\u041b\u0410\u0422\u0410 4.35\n"));
    }

    @Test
    public void usbReaderJoinsFramesSplitOverChunks() throws Exception {
        // With split set, the test still expects the same rrn, terminal id and card number as
        // without it, so the replies must be parsed whole.
        Page page = startUsb("split");
        String usb = "app.banking.protocols.android_verifone_usb.";

        page.call("bankingPayment", pay(12.5));
        JsonObject paid = json(await(page, usb + "success("));
        assertEquals("400000000001", paid.get("rrn").getAsString());
        assertEquals("T0000001", paid.get("terminalID").getAsString());
        settle(page);
        // Refunds the purchase's rrn by its literal value; the refund comes back with the next
        // rrn, ending in 2.
        page.call("bankingPayment", refund(1250, "400000000001"));

        JsonObject refunded = json(await(page, usb + "success(", 2));
        assertEquals("400000000002", refunded.get("rrn").getAsString());
        assertEquals("424242******4242", refunded.get("cardNumber").getAsString());
    }
}
