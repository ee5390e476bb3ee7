/*
 * Runs the miniFP paths under Robolectric against a MiniFPRegister server on a loopback port. The
 * server is reached either over TCP or through a USB serial device that Usb.attach bridges to that
 * port. Each test starts the register and page, then uses either the init and miniFP calls or
 * initDevice plus fiscalOperation with a device JSON built by device. connected then waits until
 * the register has counted the connection and no connect or initSerialConnection call is still
 * running. Answers on the RESULT channel, the register's journal and its received frames are then
 * asserted. tearDown switches off any device still set, deinits the page, closes the register and
 * clears the USB bridge, in that order.
 */
package pro.renbevia.module.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import page.Page;
import page.RecordingWebView;
import page.Usb;
import pro.renbevia.Waits;
import servers.MiniFPRegister;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MiniFPTest {
    static final String RESULT = "app.print.protocols.minifp_android.ReturnCommand";
    /**
     * Used both as the key Usb.attach bridges to the register's port and as the device id passed
     * to init.
     */
    static final String USB = "22336_1155";
    static final String OPERATOR = "\"operator\":{\"id\":1,\"pass\":1234,\"name\":\"Олена\"}";
    /**
     * The second line's amount of 19.49 is 0.50 under its 19.99 price, journaled as a discount.
     * The total is 39.98 + 19.49 = 59.47, leaving 0.53 change from 60.
     */
    static final String SALE = "{\"type\":\"sell\"," + OPERATOR + ",\"items\":["
            + "{\"type\":\"position\",\"code\":7,\"tax\":1,\"name\":\"Хліб\",\"price\":19.99,\"quantity\":2,\"amount\":39.98},"
            + "{\"type\":\"text\",\"text\":\"Дякуємо\"},"
            + "{\"type\":\"position\",\"code\":7,\"tax\":1,\"name\":\"Хліб\",\"price\":19.99,\"quantity\":1,\"amount\":19.49}],"
            + "\"payments\":[{\"type\":\"cash\",\"sum\":60}]}";

    private MiniFPRegister register;
    private Page page;
    private String device;

    @After
    public void tearDown() throws Exception {
        // device is null when initDevice was never used or a test already switched the device off,
        // so the off call is not sent twice.
        if (device != null) page.call("initDevice", device.replace("\"isUsage\":true", "\"isUsage\":false"));
        page.call("deinit");
        register.close();
        UsbSerialDevice.bridge(USB, null);
    }

    @Test
    public void saleOverTcpGivesTheCheckNumber() throws Exception {
        start("chunk=16"); // the status reply comes in pieces
        page.call("init", "{\"miniFP\":{\"miniFP\":true,\"connType\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":\"" + register.port() + "\"}}");
        // Waiting for the connection first keeps the sale from racing the connect.
        connected(1);

        page.call("miniFP", SALE);

        JsonObject result = Answers.await(page, RESULT, 1).get(0);
        assertEquals("done", result.get("status").getAsString());
        assertEquals(1, result.get("checkNumb").getAsInt());
        // Traces SALE: the text item prints between the two bread lines, and the 0.50 discount
        // follows the second.
        assertEquals(Arrays.asList("DRAWER OPENED", "SALE cashier Олена", "Хліб 2.0 x 19.99 = 39.98", "Дякуємо",
                "Хліб 1.0 x 19.99 = 19.99", "DISCOUNT 0.50", "CASH 60.00", "CHANGE 0.53", "CHECK 1 TOTAL 59.47"), register.journal);
    }

    @Test
    public void initAfterDeinitStartsTheRegistersAgain() throws Exception {
        start();
        // miniFP and atol are enabled together, so deinit and init act on both.
        String init = "{\"atol\":{\"atol\":true,\"settings\":{\"Model\":\"57\"}},\"miniFP\":{\"miniFP\":true,"
                + "\"connType\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":\"" + register.port() + "\"}}";
        page.call("init", init);
        connected(1);
        page.call("deinit");

        page.call("init", init);
        // A second connection must appear, showing that init after deinit reconnects instead of
        // reusing the closed one.
        connected(2);
        page.call("miniFP", "{\"type\":\"reportX\"," + OPERATOR + "}");
        page.call("atol_10", "{\"type\":\"reportX\"}");

        // A report answers with check number 0.
        assertEquals("[{\"status\":\"done\",\"checkNumb\":0}]", Answers.await(page, RESULT, 1).toString());
        assertEquals("done", Answers.await(page, "app.print.protocols.atol_10.ReturnCommand", 1).get(0).get("status").getAsString());
    }

    @Test
    public void cashAndReportOverUsb() throws Exception {
        start();
        // The USB device is bridged to the register's TCP port, so the same server answers over
        // serial.
        Usb.attach(USB, "127.0.0.1:" + register.port());
        page.call("init", "{\"miniFP\":{\"miniFP\":true,\"connType\":\"usb\",\"device\":\"" + USB + "\"}}");
        connected(1);

        page.call("miniFP", "{\"type\":\"cashIn\",\"cashSum\":100," + OPERATOR + "}");
        Answers.await(page, RESULT, 1);
        page.call("miniFP", "{\"type\":\"closeShift\"," + OPERATOR + "}");

        assertEquals("[{\"status\":\"done\",\"checkNumb\":0}, {\"status\":\"done\",\"checkNumb\":0}]", Answers.await(page, RESULT, 2).toString());
        // The Z report's cash of 100.00 comes from the cashIn before it.
        assertEquals(Arrays.asList("DRAWER OPENED", "CASH IN 100.00", "Z REPORT shift 1 checks 0 cash 100.00"), register.journal);
    }

    @Test
    public void cardSaleAndReturnOverTcpWithTheCipher() throws Exception {
        // The register expects frames ciphered with 7777, and the device is given the same pass.
        start("pass=7777");
        device("minifp_ip_android_v2", "\"ip\":\"127.0.0.1:" + register.port() + "\",\"pass\":\"7777\"");
        connected(1);

        page.call("fiscalOperation", request("sell"));
        // Both requests go in back to back, and their answers arrive in order with check numbers 1
        // and 2.
        page.call("fiscalOperation", request("sellReturn"));

        List<JsonObject> results = Answers.await(page, RESULT, 2);
        assertEquals("[{\"status\":\"done\",\"checkNumb\":1}, {\"status\":\"done\",\"checkNumb\":2}]", results.toString());
        // The first 13 journal lines are the sale and the next 13 the return; they differ only in
        // the header and DOC lines, and the empty second stamp adds no line.
        assertEquals(Arrays.asList("DRAWER OPENED", "SALE cashier Олена", "2201Вода 2.0 x 19.99 = 39.98", "EXCISE AB123",
                "CARD 39.98", "RRN 123456789012", "SYSTEM Visa", "BANK Ощадбанк", "TERMINAL T1", "DOC ПЛАТІЖ",
                "PAN 4111****1111", "AUTH A1B2", "CHECK 1 TOTAL 39.98"), register.journal.subList(0, 13));
        assertEquals(Arrays.asList("DRAWER OPENED", "RETURN cashier Олена", "2201Вода 2.0 x 19.99 = 39.98", "EXCISE AB123",
                "CARD 39.98", "RRN 123456789012", "SYSTEM Visa", "BANK Ощадбанк", "TERMINAL T1", "DOC ПОВЕРНЕННЯ",
                "PAN 4111****1111", "AUTH A1B2", "CHECK 2 TOTAL 39.98"), register.journal.subList(13, 26));
    }

    @Test
    public void reportAndTextOverUsbConnectOnTheFirstRequest() throws Exception {
        start();
        Usb.attach(USB, "127.0.0.1:" + register.port());
        // No connected() here, since the connection is opened by the first request.
        device("minifp_usb_android_v2", "\"usb\":\"" + USB + "\"");

        page.call("fiscalOperation", "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"reportX\"," + OPERATOR + "}}");
        Answers.await(page, RESULT, 1);
        page.call("fiscalOperation", "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"nonFiscal\",\"items\":["
                + "{\"type\":\"text\",\"text\":\"Знижка\",\"alignment\":\"center\"},{\"type\":\"text\",\"text\":\"10%\",\"alignment\":\"right\"}]}}");

        assertEquals("[{\"status\":\"done\",\"checkNumb\":0}, {\"status\":\"done\",\"checkNumb\":0}]", Answers.await(page, RESULT, 2).toString());
        // Right alignment pads "10%" with 19 spaces to a width of 22, and centring pads "Знижка"
        // with (22 - 6) / 2 = 8.
        assertEquals(Arrays.asList("X REPORT shift 1 checks 0 cash 0.00", " ".repeat(8) + "Знижка", " ".repeat(19) + "10%"), register.journal);
        // One connection across two requests shows it is kept, not reopened.
        assertEquals(1, register.connections);
    }

    @Test
    public void aDeviceErrorReachesThePageAndTheCheckIsCancelled() throws Exception {
        start();
        device("minifp_ip_android_v2", "\"ip\":\"127.0.0.1:" + register.port() + "\"");
        connected(1);

        // a cash return with an empty drawer
        page.call("fiscalOperation", "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"sellReturn\"," + OPERATOR + ",\"items\":["
                + "{\"type\":\"position\",\"code\":3,\"tax\":1,\"name\":\"Сік\",\"price\":10,\"quantity\":1,\"amount\":10}],"
                + "\"payments\":[{\"type\":\"cash\",\"sum\":10}]}}");

        assertEquals("[{\"errorCode\":\"7\",\"status\":\"error\",\"checkNumb\":0}]", Answers.await(page, RESULT, 1).toString());
        // The cancel is sent after the answer reaches the page, so the journal is polled until it
        // appears.
        Waits.until(page, () -> register.journal.contains("CANCELLED"));
        assertEquals("CANCELLED", register.journal.get(register.journal.size() - 1));
        // The last frame received is the cancel frame that MiniFPFramesTest expects from cancel().
        assertEquals("1B02004F34D378", register.received.get(register.received.size() - 1));
    }

    @Test
    public void aSilentRegisterGivesAnError() throws Exception {
        start();
        // Port 0 takes any free port; the backlog of 1 is enough for the single connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            device("minifp_ip_android_v2", "\"ip\":\"127.0.0.1:" + silent.getLocalPort() + "\"");
            try (Socket accepted = silent.accept()) { // it takes the connection and never answers
                // The request is sent only once the connect call has finished, so it uses the
                // silent socket.
                Waits.until(page, () -> !Waits.running("pro.renbevia.module.fiscal.miniFP.", "connect"));

                page.call("fiscalOperation", "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"nonFiscal\",\"items\":["
                        + "{\"type\":\"text\",\"text\":\"Дякуємо\",\"alignment\":\"left\"}]}}"); // one frame, its wait runs out

                List<JsonObject> results = Answers.await(page, RESULT, 1);
                // The timed-out frame gives exactly one error answer.
                assertEquals(1, results.size());
                assertEquals("error", results.get(0).get("status").getAsString());
            }
        }
    }

    @Test
    public void aBusyRegisterIsWaitedFor() throws Exception {
        // The register is started with the print=400 setting; the test expects one done answer
        // despite the busy replies.
        start("print=400");
        page.call("init", "{\"miniFP\":{\"miniFP\":true,\"connType\":\"ip\",\"ip\":\"127.0.0.1\",\"port\":\"" + register.port() + "\"}}");
        connected(1);

        page.call("miniFP", "{\"type\":\"reportX3\"," + OPERATOR + "}");

        assertEquals("[{\"status\":\"done\",\"checkNumb\":0}]", Answers.await(page, RESULT, 1).toString());
        // The range 1-999999 is the one encoded in the reportX3 frame checked in MiniFPFramesTest.
        assertEquals(Arrays.asList("PERIODIC REPORT 1-999999"), register.journal);
    }

    @Test
    public void aTooLongNameOverUsbIsOneErrorAndNothingIsPrinted() throws Exception {
        start();
        Usb.attach(USB, "127.0.0.1:" + register.port());
        page.call("init", "{\"miniFP\":{\"miniFP\":true,\"connType\":\"usb\",\"device\":\"" + USB + "\"}}");
        connected(1);
        String name = "Дуже довга назва товару, якої реєстратор не вмістить";

        page.call("miniFP", SALE.replace("Хліб", name));
        Answers.await(page, RESULT, 1);

        // Reading all answers after awaiting one shows there is exactly one, with code 1001.
        assertEquals("[{\"errorCode\":\"1001\",\"status\":\"error\",\"checkNumb\":0}]", Answers.of(page, RESULT).toString());
        // Nothing reached the register, so the name is rejected before any frame is sent.
        assertTrue(register.received.isEmpty());
    }

    @Test
    public void aRemovedTcpDeviceStaysDisconnected() throws Exception {
        start();
        device("minifp_ip_android_v2", "\"ip\":\"127.0.0.1:" + register.port() + "\"");
        connected(1);

        page.call("initDevice", device.replace("\"isUsage\":true", "\"isUsage\":false"));
        // Cleared so tearDown does not switch the device off again.
        device = null;
        // the reconnect watchdog ends after its round
        Waits.until(page, () -> !Waits.running("pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPTcpIpAdapterNew$", "run"));

        // Still one connection after the watchdog's round, so it did not reconnect the removed
        // device.
        assertEquals(1, register.connections);
    }

    @Test
    public void aUsbPermissionGrantOpensThePortOnce() throws Exception {
        start();
        UsbDevice usb = Usb.attach(USB, "127.0.0.1:" + register.port());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // With permission revoked, the adapter has to ask for it before it can open the port.
        Shadows.shadowOf(usbManager).revokePermission(usb, RuntimeEnvironment.getApplication().getPackageName());
        device("minifp_usb_android_v2", "\"usb\":\"" + USB + "\"");
        page.call("fiscalOperation", "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"reportX\"," + OPERATOR + "}}");
        // Reads the adapter's device map by reflection, keyed by deviceId.
        Map<String, ?> devices = ReflectionHelpers.getField(ReflectionHelpers.getField(page.activity, "fiscalAdapter"), "deviceMap");
        Waits.until(page, () -> ReflectionHelpers.getField(devices.get("fp1"), "device") != null
                && !Waits.running("pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPUsbAdapterNew", null)); // the permission is asked for

        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(usb, true); // the person allows it
        // The grant arrives as the broadcast action the adapter listens for, carrying the device
        // and a granted flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("pro.renbevia.MiniFPUsbAdapter.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Answers.await(page, RESULT, 1);
        page.waitFor(500);
        // Connection counts taken over two 500 ms spans must match, so the grant opened the port
        // once and nothing opened it again.
        int connections = register.connections;
        page.waitFor(500);

        assertEquals(connections, register.connections);
        // Only the one report answer reached the page.
        assertEquals("[{\"status\":\"done\",\"checkNumb\":0}]", Answers.of(page, RESULT).toString());
        assertEquals(Arrays.asList("X REPORT shift 1 checks 0 cash 0.00"), register.journal);
    }

    private void start(String... settings) throws Exception {
        // Port 0 lets the register pick a free port, read back through port().
        register = MiniFPRegister.start("127.0.0.1", 0, settings);
        page = Page.start(null);
    }

    private void device(String protocol, String connectionParams) throws Exception {
        // Written with "\"isUsage\":true" exactly, which tearDown and
        // aRemovedTcpDeviceStaysDisconnected replace to switch the device off.
        device = "{\"os\":\"android\",\"type\":\"rro\",\"isUsage\":true,\"deviceId\":\"fp1\",\"protocol\":\"" + protocol
                + "\",\"data\":{\"connectionParams\":{" + connectionParams + "}}}";
        page.call("initDevice", device);
    }

    private void connected(int n) throws InterruptedException {
        // Both the connection count and the absence of running connect and initSerialConnection
        // calls are required, so a test does not send while a connect is still in progress.
        Waits.until(page, () -> register.connections >= n && !Waits.running("pro.renbevia.module.fiscal.miniFP.", "connect")
                && !Waits.running("pro.renbevia.module.fiscal.miniFP.", "initSerialConnection"));
    }

    /**
     * Shared with MiniFPFramesTest. The excise list holds one real and one empty stamp, and the
     * electronic payment carries all the card fields the journal prints.
     */
    static String request(String type) {
        return "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"" + type + "\"," + OPERATOR + ",\"items\":["
                + "{\"type\":\"position\",\"code\":3,\"tax\":2,\"name\":\"Вода\",\"uktzed\":\"2201\",\"barcode\":\"12345\","
                + "\"price\":19.99,\"quantity\":2,\"amount\":39.98,\"excise\":[{\"stamp\":\"AB123\"},{\"stamp\":\"\"}]}],"
                + "\"payments\":[{\"type\":\"electronically\",\"sum\":39.98,\"rrn\":123456789012,\"paymentSystem\":\"Visa\","
                + "\"bankName\":\"Ощадбанк\",\"numberTerminal\":\"T1\",\"numberCard\":\"4111****1111\",\"authorizationCode\":\"A1B2\"}]}}";
    }
}
