/*
 * Checks JSON-based terminals that the page learns of through initDevice rather than init. start
 * opens a JsonTerminal on a free port and attaches USB device 4_1027 pointed at it. It then inits
 * the page empty and registers one device, term-1, as a TCP or USB link with a given manufacturer
 * and model. Requests name that deviceId, and the terminal records each JSON message in received.
 * The tests compare those messages with the page's result scripts and receipts, including after
 * the device is registered again with isUsage off or is replugged.
 */
package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.renbevia.module.banking.Scripts.await;
import static pro.renbevia.module.banking.Scripts.json;
import static pro.renbevia.module.banking.Scripts.settle;
import static pro.renbevia.module.banking.Scripts.receipt;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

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

/** JSON-based terminals registered by initDevice, over TCP and USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class JsonBasedTest {
    /**
     * Results for the USB link arrive under the _com prefix.
     */
    private static final String IP = "app.banking.protocols.windows_jsonbased_privatbank_ip.";
    private static final String USB = "app.banking.protocols.windows_jsonbased_privatbank_com.";
    private JsonTerminal terminal;

    @After
    public void stop() throws Exception {
        terminal.close();
    }

    private String device(boolean usb, boolean isUsage, String manufacturer, String model) {
        // id 7 and deviceId term-1 are fixed. The protocol suffix and connectionParams choose
        // either USB device 4_1027 or the terminal's host:port.
        return "{\"os\":\"android\",\"type\":\"banking\",\"isUsage\":" + isUsage + ",\"id\":\"7\",\"deviceId\":\"term-1\","
                + "\"protocol\":\"android_jsonbased_privatbank_" + (usb ? "usb" : "ip") + "\",\"manufacturer\":\"" + manufacturer
                + "\",\"model\":\"" + model + "\",\"data\":{\"connectionParams\":{"
                + (usb ? "\"usb\":\"4_1027\"" : "\"ip\":\"127.0.0.1:" + terminal.port() + "\"") + "}}}";
    }

    private Page start(boolean usb, String manufacturer, String model, String... settings) throws Exception {
        // The settings strings go to the terminal unchanged.
        terminal = JsonTerminal.start("127.0.0.1", 0, settings);
        Usb.attach("4_1027", "127.0.0.1:" + terminal.port());
        Page page = Page.start(null);
        // init comes with no settings; the device arrives only through initDevice.
        page.call("init", "{}");
        page.call("initDevice", device(usb, true, manufacturer, model));
        return page;
    }

    private static String request(String command, String more) {
        // Every request names the ip protocol, even in the USB tests. The USB results still come
        // under the _com prefix, so the device is found by deviceId.
        return "{\"protocol\":\"android_jsonbased_privatbank_ip\",\"deviceId\":\"term-1\",\"cashless\":12.5,"
                + "\"jsonBased\":{\"command\":\"" + command + "\"," + more + "}}";
    }

    @Test
    public void tcpDeviceIsRegisteredPaysRefundsClosesShiftAndIsRemoved() throws Exception {
        Page page = start(false, "verifone", "x990", "delay=0");

        // The terminal receives 19.99 as the string "19.99" (see the first received message), and
        // the page reports 1999.
        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\"").replace("12.5", "19.99"));
        JsonObject paid = json(await(page, IP + "success("));
        assertEquals(1999, paid.get("amount").getAsInt());
        assertEquals("2", paid.get("merchIdx").getAsString());
        assertEquals("500000000001", paid.get("rrn").getAsString());
        assertEquals("000001", paid.get("invoice").getAsString());
        assertEquals("MERCHANT2", paid.get("merchantID").getAsString());
        assertEquals("T0000002", paid.get("terminalID").getAsString());
        assertEquals("B00001", paid.get("authorizationCode").getAsString());
        assertEquals("STAND-IN BANK", paid.get("bankAcquirer").getAsString());
        assertEquals("VISA", paid.get("issuerName").getAsString());
        assertEquals(false, paid.get("isSignature").getAsBoolean());
        // The receipt holds the merchant, then the terminal, then a line ending in 19.99; its
        // non-ASCII text must survive UTF-8 decoding.
        assertTrue(receipt(paid, "UTF-8").startsWith("MERCHANT2\nT0000002\n\u041e\u041f\u041b\u0410\u0422\u0410 19.99\n"));
        settle(page);
        page.call("bankingPayment", request("cardRefund", "\"refundData\":{\"amount\":1999,\"merchIdx\":\"2\",\"rrn\":\"500000000001\"}"));
        // The refund is the second success and carries the next rrn, ...0002.
        assertEquals("500000000002", json(await(page, IP + "success(", 2)).get("rrn").getAsString());
        settle(page);
        page.call("bankingPayment", request("closeShift", "\"merchId\":\"2\""));
        // closeShift is the third success, and its argument is {"amount":0}.
        assertEquals(IP + "success('{\"amount\":0}');", await(page, IP + "success(", 3));
        settle(page);
        int received = terminal.received.size();
        // Registers the same device again with isUsage false.
        page.call("initDevice", device(false, false, "verifone", "x990"));
        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\""));
        page.waitFor(1000);

        // The payment sent after that adds nothing to received within 1 s.
        assertEquals(received, terminal.received.size());
        assertTrue(terminal.received.get(0).startsWith("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"19.99\","));
        // The refund goes out as ServiceRefund, with the amount as text: 1999 becomes "19.99".
        assertTrue(terminal.received.get(1).startsWith("{\"method\":\"ServiceRefund\",\"step\":0,\"params\":{\"amount\":\"19.99\","));
    }

    @Test
    public void tcpReplySplitOverTwoReadsArrivesAfterTheStatus() throws Exception {
        // With split the reply reaches the page over two reads, so it must be joined whole after
        // the statuscode script.
        Page page = start(false, "verifone", "vx520", "delay=1700", "split");

        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\""));

        assertEquals(IP + "statuscode('1');", await(page, IP + "statuscode("));
        JsonObject paid = json(await(page, IP + "success("));
        assertEquals("424242******4242", paid.get("cardNumber").getAsString());
        assertEquals("T0000002", paid.get("terminalID").getAsString());
        assertTrue(receipt(paid, "UTF-8").endsWith("RRN 500000000001\nAPPROVED\n"));
    }

    @Test
    public void usbPaymentDeclineAndCloseShiftWithTheA930sEmptyMerchant() throws Exception {
        // limit=1000 lets 4.35 through. The second payment keeps the 12.5 default and is declined
        // with 51.
        Page page = start(true, "pax", "a930", "delay=0", "limit=1000");

        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\"").replace("12.5", "4.35"));
        JsonObject paid = json(await(page, USB + "success("));
        assertEquals(435, paid.get("amount").getAsInt());
        assertTrue(terminal.received.get(0), terminal.received.get(0).contains("\"amount\":\"4.35\""));
        // This model's reply leaves merchIdx empty and gives MERCHANT as the merchant ID.
        assertEquals("", paid.get("merchIdx").getAsString());
        assertEquals("MERCHANT", paid.get("merchantID").getAsString());
        settle(page);
        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\""));
        assertEquals(USB + "error('51');", await(page, USB + "error("));
        settle(page);
        page.call("bankingPayment", request("closeShift", "\"merchId\":\"2\""));

        // closeShift is the second success, after the first payment's.
        assertEquals(USB + "success('{\"amount\":0}');", await(page, USB + "success(", 2));
    }

    @Test
    public void usbPurchaseIsNotSentAgainWhenTheTerminalIsPluggedInAgain() throws Exception {
        Page page = start(true, "pax", "a930", "delay=0");
        page.call("bankingPayment", request("cardPayment", "\"merchId\":\"2\""));
        await(page, USB + "success(");
        settle(page);

        UsbDevice device = Usb.attach("4_1027", "127.0.0.1:" + terminal.port());
        // The same device object is broadcast as detached, then attached.
        page.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        page.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // page.idle lets the page handle both broadcasts.
        page.idle();
        settle(page);
        // The 1 s wait gives a resent purchase time to show.
        page.waitFor(1000);

        // There must still be exactly one Purchase and one success.
        assertEquals(1, terminal.received.stream().filter(m -> m.contains("\"method\":\"Purchase\"")).count());
        assertEquals(1, page.scripts().stream().filter(s -> s.startsWith(USB + "success(")).count());
    }
}
