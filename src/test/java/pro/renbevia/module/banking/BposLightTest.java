/*
 * Runs the page's bposlight card payments against a local BposLightTerminal. The terminal is
 * reached either over TCP by address and port, or through a USB serial device that Usb.attach maps
 * to that same port. Each test's start opens the terminal on a free port with optional settings,
 * starts a page, inits it for one link type and lets it settle. terminal.received then lists the
 * protocol requests in arrival order, and the tests match them against the page's status, success
 * and error scripts.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.renbevia.module.banking.Scripts.await;
import static pro.renbevia.module.banking.Scripts.json;
import static pro.renbevia.module.banking.Scripts.settle;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import page.Page;
import page.RecordingWebView;
import page.Usb;
import pro.renbevia.Waits;
import servers.BposLightTerminal;

/** Ingenico terminals with the bposlight protocol over TCP and USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BposLightTest {
    /**
     * Each link type's result scripts carry their own prefix, so TCP and USB results are told
     * apart.
     */
    private static final String IP = "app.banking.protocols.android_ingenico_bposlight_ip.";
    private static final String USB = "app.banking.protocols.android_ingenico_bposlight_usb.";
    /**
     * Set by start and closed by stop, so every test must call start.
     */
    private BposLightTerminal terminal;

    @After
    public void stop() throws Exception {
        terminal.close();
    }

    private Page start(boolean usb, String... settings) throws Exception {
        // Port 0 lets the system pick a free port, and the page learns the real one through
        // terminal.port().
        terminal = BposLightTerminal.start("127.0.0.1", 0, settings);
        // The device is attached before the page starts, so that usb init can find 60_1947.
        Usb.attach("60_1947", "127.0.0.1:" + terminal.port());
        Page page = Page.start(null);
        // The usb variant names the device; the ip variant gives the address and the port, as a
        // string.
        page.call("init", "{\"ingenico\":{\"isUsage\":true,\"protocol\":\"bposlight\",\"currency\":980,"
                + (usb ? "\"type\":\"usb\",\"device\":\"60_1947\"}}" : "\"type\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":\"" + terminal.port() + "\"}}"));
        // For TCP the condition holds at once. For USB it waits up to about 30 s for a connection,
        // and a timeout is not treated as a failure here.
        Waits.until(page, () -> !usb || terminal.connections > 0); // the port is opened on a thread of its own
        settle(page);
        return page;
    }

    private static String request(String command, String more) {
        return "{\"protocol\":\"ingenico\",\"cashless\":12.5,\"ingenico_bposlight\":{\"command\":\"" + command + "\"," + more + "}}";
    }

    private static String pay(double amount) {
        // Replaces the single 12.5 in the request text. With 19.99 the terminal receives
        // AMOUNT=1999, in minor units.
        return request("cardPayment", "\"merchantID\":\"1\"").replace("12.5", String.valueOf(amount));
    }

    private static String cancel(String invoice) {
        return request("cardVoid", "\"refundData\":{\"invoice\":\"" + invoice + "\",\"merchantID\":\"1\"}");
    }

    @Test
    public void tcpPaymentIsApprovedWithTheTerminalsFields() throws Exception {
        Page page = start(false);

        page.call("bankingPayment", pay(19.99));

        // The status script comes before the success.
        assertEquals(IP + "status('Banking Payment');", await(page, IP + "status("));
        JsonObject result = json(await(page, IP + "success("));
        assertEquals("1", result.get("invoice").getAsString());
        assertEquals(1999, result.get("amount").getAsInt());
        assertEquals("1", result.get("merchantID").getAsString());
        assertEquals("T0000003", result.get("terminalID").getAsString());
        assertEquals("424242******4242", result.get("cardNumber").getAsString());
        assertEquals("C00001", result.get("authorizationCode").getAsString());
        assertEquals("600000000001", result.get("rrn").getAsString());
        assertEquals(false, result.get("isSignature").getAsBoolean());
        // The purchase is followed by a CON request naming invoice 1, the invoice the success
        // carried.
        assertEquals("[REQ=PUR;AMOUNT=1999;MID=1;, REQ=CON;INVOICE=1;]", terminal.received.toString());
    }

    @Test
    public void tcpVoidAndCloseShiftReportTheirOutcome() throws Exception {
        Page page = start(false);

        page.call("bankingPayment", pay(12.5));
        await(page, IP + "success(");
        settle(page);
        page.call("bankingPayment", cancel("1"));
        // Cancelling invoice 1 gives the test's second status and second success.
        assertEquals(IP + "status('Banking Cancel');", await(page, IP + "status(", 2));
        assertEquals(IP + "success('');", await(page, IP + "success(", 2));
        settle(page);
        page.call("bankingPayment", cancel("1"));
        // A second void of the same invoice ends in error('') with an empty argument.
        assertEquals(IP + "error('');", await(page, IP + "error("));
        settle(page);
        page.call("bankingPayment", request("closeShift", "\"merchantID\":\"1\""));

        // closeShift is the third success, and the terminal's last request is SET for merchant 1.
        assertEquals(IP + "success('');", await(page, IP + "success(", 3));
        assertEquals("REQ=SET;MID=1;", terminal.received.get(terminal.received.size() - 1));
    }

    @Test
    public void tcpUnreachableTerminalGivesTheErrorResult() throws Exception {
        Page page = start(false);
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close(); // no accept() was waiting, so its port listens no more
        // Re-inits toward the closed port while the terminal from start keeps running, so that
        // terminal must receive nothing.
        page.call("init", "{\"ingenico\":{\"isUsage\":true,\"protocol\":\"bposlight\",\"currency\":980,"
                + "\"type\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":\"" + gone.getLocalPort() + "\"}}");
        settle(page);

        page.call("bankingPayment", pay(1));

        assertEquals(IP + "error('');", await(page, IP + "error("));
        assertTrue(terminal.received.isEmpty());
    }

    @Test
    public void tcpRequestIsSentAgainAfterTheTerminalsEot() throws Exception {
        // With busy=1 the request first meets the terminal's EOT. pay(1) must still succeed with
        // amount 100, which is 1.00 in minor units.
        Page page = start(false, "busy=1");

        page.call("bankingPayment", pay(1));

        assertEquals(100, json(await(page, IP + "success(")).get("amount").getAsInt());
    }

    @Test
    public void usbPaymentVoidAndDecline() throws Exception {
        // limit=5000 lets 435 through and declines 5001, the amount of the later pay(50.01).
        Page page = start(true, "limit=5000");

        page.call("bankingPayment", pay(4.35));
        JsonObject paid = json(await(page, USB + "success("));
        assertEquals(435, paid.get("amount").getAsInt());
        assertEquals("600000000001", paid.get("rrn").getAsString());
        settle(page);
        // The void uses the invoice that the success returned.
        page.call("bankingPayment", cancel(paid.get("invoice").getAsString()));
        assertEquals(USB + "success('');", await(page, USB + "success(", 2));
        settle(page);
        page.call("bankingPayment", pay(50.01));

        assertEquals(USB + "error('51');", await(page, USB + "error("));
        assertTrue(terminal.received.contains("REQ=CAN;INVOICE=1;MID=1;"));
        // The void went out as CAN for invoice 1, and the first request is still the 435 purchase.
        assertEquals("REQ=PUR;AMOUNT=435;MID=1;", terminal.received.get(0));
    }
}
