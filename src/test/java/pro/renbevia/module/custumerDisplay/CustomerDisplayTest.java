package pro.renbevia.module.custumerDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import page.Page;
import page.RecordingWebView;
import page.UsbPrinter;
import page.Woyou;
import pro.renbevia.Waits;
import pro.renbevia.module.custumerDisplay.led.posin.LedDisplayComand;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, UsbPrinter.class})
public class CustomerDisplayTest {

    /** Frames of values shown on the change indicator (ESC 's' '4'). */
    private static String change(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) sb.append(v).append("\r\u001bs4");
        return sb.toString();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearSetting() {
        // Cleared so that later tests do not read this test's temp build.prop.
        System.clearProperty("posin.build.prop");
    }

    /** Points the built-in LED's port at a file, through a stand-in build.prop. */
    private File ledPort() throws Exception {
        File port = tmp.newFile("led");
        File buildProp = tmp.newFile("build.prop");
        // One key per line: the display type is led, and its port is the temp file's path.
        Files.write(buildProp.toPath(), ("ro.customerdisplay.type=led\nro.customerdisplay.port=" + port + "\n").getBytes());
        System.setProperty("posin.build.prop", buildProp.getPath());
        return port;
    }

    // Polls the file every 10 ms, up to 3000 times (about 30 s), until its text ends with end. The
    // file is read as ISO-8859-1, so each byte, ESC included, becomes one char.
    private static String awaitEnd(File port, String end) throws Exception {
        String got = "";
        for (int i = 0; i < 3000 && !got.endsWith(end); i++) {
            Thread.sleep(10);
            got = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
        }
        assertTrue("LED got " + got.replace("\u001b", "<ESC>"), got.endsWith(end));
        // Empties the port so the next awaitEnd returns only later writes.
        Files.write(port.toPath(), new byte[0]);
        return got;
    }

    private static List<String> awaitCalls(Page page, int count) throws Exception {
        // Waits for at least count calls, then requires exactly count, so any extra call fails;
        // the list returned is the live one.
        Waits.until(page, () -> Woyou.calls.size() >= count);
        assertEquals(count, Woyou.calls.size());
        return Woyou.calls;
    }

    @Test
    public void posinLedSweepsOnResumeShowsThePriceAndClearsOnPause() throws Exception {
        File port = ledPort();
        // Set before the page starts, which is when the start-up sweep below is written.
        ShadowBuild.setManufacturer("POSIN");
        ShadowBuild.setModel("JAW-A102L");
        Page page = Page.start(null);
        // The sweep moves a dash from the rightmost of 8 places to the leftmost, clears, moves it
        // back, and clears again.
        assertEquals("\f" + change("       -", "      - ", "     -  ", "    -   ", "   -    ", "  -     ", " -      ", "-       ")
                + "\f" + change("-       ", " -      ", "  -     ", "   -    ", "    -   ", "     -  ", "      - ", "       -") + "\f",
                awaitEnd(port, change("       -") + "\f"));

        page.call("init", "{\"posinLed\":true}");
        page.call("clientdisplay", "{\"led\":\"price\",\"cena\":\"12.5\",\"summ\":30}");
        // price mode sends cena as given ("12.5", unformatted) on indicator 1, and summ is not
        // shown.
        assertEquals("12.5\r\u001bs1", awaitEnd(port, "\u001bs1"));

        page.controller.pause();
        // Pausing the page clears the LED with a form feed.
        assertEquals("\f", awaitEnd(port, "\f"));
    }

    @Test
    public void ledDataModesGiveTheirFrames() throws Exception {
        File port = ledPort();
        // Made directly, without a page; it writes to the port that ledPort set.
        LedDisplayComand led = new LedDisplayComand();

        led.ledPrintJson("{\"led\":\"auto\",\"cena\":\"12.5\",\"summ\":30}");
        // auto sends the price and then the total at two decimals on indicators 1 and 2; total
        // uses summ on 2 and pay uses summ on 3.
        assertEquals("12.50\r\u001bs130.00\r\u001bs2", awaitEnd(port, "\u001bs2"));
        led.ledPrintJson("{\"led\":\"total\",\"cena\":\"1\",\"summ\":7.5}");
        assertEquals("7.50\r\u001bs2", awaitEnd(port, "\u001bs2"));
        led.ledPrintJson("{\"led\":\"pay\",\"cena\":\"1\",\"summ\":40}");
        assertEquals("40.00\r\u001bs3", awaitEnd(port, "\u001bs3"));

        // Without a price the total still shows; an unknown mode shows nothing.
        led.ledPrintJson("{\"led\":\"total\",\"summ\":40}");
        assertEquals("40.00\r\u001bs2", awaitEnd(port, "\u001bs2"));
        led.ledPrintJson("{\"led\":\"unknown\",\"cena\":\"1\",\"summ\":40}");
        // The unknown mode gets time to write first; any output from it would make the file differ
        // from the lone form feed asserted next.
        Thread.sleep(100);
        led.ledClear();
        assertEquals("\f", awaitEnd(port, "\f"));
    }

    @Test
    public void smartCubeLedStartsTheLed8ServiceAndStopsItOnPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Page page = Page.start(null);
        while (shadowOf(app).getNextStartedService() != null) ;

        // The loop above drained the services the page started by itself, so the first one polled
        // for below is the one clientdisplay asked for.
        page.call("init", "{\"smartCubeLed\":true}");
        page.call("clientdisplay", "{\"led\":\"total\",\"cena\":\"3\",\"summ\":12.5}");
        Intent shown = null;
        for (int i = 0; i < 3000 && shown == null; i++) {
            Thread.sleep(10);
            shown = shadowOf(app).getNextStartedService();
        }
        // total mode sends summ 12.5 formatted as 12.50 with status total.
        assertLed8(shown, "12.50", "total");

        page.controller.pause();
        // On pause the service is started once more with an empty number and status none, and then
        // stopped.
        assertLed8(shadowOf(app).getNextStartedService(), "", "none");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals("pro.renbevia.led8.action.DISPLAY_NUMB package=pro.renbevia.led8", Page.describe(stopped));
    }

    private static void assertLed8(Intent intent, String number, String status) {
        assertEquals("pro.renbevia.led8", intent.getPackage());
        assertEquals("pro.renbevia.led8.action.DISPLAY_NUMB", intent.getAction());
        assertEquals(number, intent.getStringExtra("pro.renbevia.led8.extra.NUMB"));
        assertEquals(status, intent.getStringExtra("pro.renbevia.led8.extra.STATUS"));
    }

    // The currency keeps its leading space, so the pay screen reads "Sum: 3.50 UAH".
    private static final String SUNMI = "{\"lcdDisplay\":{\"isUsage\":true,\"lcdDriverType\":\"sunmi\","
            + "\"currency\":\" UAH\",\"sumStr\":\"Sum\",\"changeStr\":\"Change\"}}";

    @Test
    public void sunmiLcdShowsTheLogoTheItemAndThePayment() throws Exception {
        Page page = Page.start(null);
        Woyou.install(page);

        page.call("init", SUNMI);
        // Init alone sends the logo: command 1 and then a 128x40 bitmap.
        assertEquals(Arrays.asList("sendLCDCommand(1)", "sendLCDBitmap(128x40)"), awaitCalls(page, 2));

        page.call("clientdisplaylcd", "{\"orderStatus\":\"add\",\"product\":\"Tea\",\"count\":\"1\",\"unit\":\"pcs\",\"price\":\"3.5\",\"sum\":\"3.5\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"pay\",\"sum\":\"3.5\",\"change\":\"1.5\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"clean\"}");
        // add shows "name: price" over "Sum: sum", pay shows the sum and change with the currency,
        // and clean repeats the two logo calls.
        assertEquals(Arrays.asList("sendLCDCommand(1)", "sendLCDBitmap(128x40)",
                "sendLCDDoubleString(\"Tea: 3.50\", \"Sum: 3.50\")",
                "sendLCDDoubleString(\"Sum: 3.50 UAH\", \"Change: 1.50 UAH\")",
                "sendLCDCommand(1)", "sendLCDBitmap(128x40)"), awaitCalls(page, 6));
    }

    @Test
    public void lcdDataCutsLongTitlesAndReadsBlankAmountsAsZero() throws Exception {
        Page page = Page.start(null);
        Woyou.install(page);
        page.call("init", SUNMI);
        awaitCalls(page, 2);

        // Cappuccino is cut to six letters plus ".." and loses its colon, and the blank sum reads
        // as 0.00; Tea123, at six letters, is kept whole below.
        page.call("clientdisplaylcd", "{\"orderStatus\":\"add\",\"product\":\"Cappuccino\",\"price\":\"2\",\"sum\":\"\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"add\",\"product\":\"Tea123\",\"price\":\"2\",\"sum\":\"4\"}");
        // pay with no sum or change shows zeros; the unknown status makes no call, so five calls
        // are all there are.
        page.call("clientdisplaylcd", "{\"orderStatus\":\"pay\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"other\"}");
        // subList(2, 5) skips the two logo calls made by init.
        assertEquals(Arrays.asList("sendLCDDoubleString(\"Cappuc.. 2.00\", \"Sum: 0.00\")",
                        "sendLCDDoubleString(\"Tea123: 2.00\", \"Sum: 4.00\")",
                        "sendLCDDoubleString(\"Sum: 0.00 UAH\", \"Change: 0.00 UAH\")"),
                awaitCalls(page, 5).subList(2, 5));
    }

    @Test
    public void tcTouchD1LcdShowsTheOrderOnItsUsbDevice() throws Exception {
        Page page = Page.start(null);
        // Attached with true, so no permission answer is needed, unlike the printers test that
        // passes false and answers later.
        UsbPrinter.attach("4660_22136", true);

        page.call("init", "{\"lcdDisplay\":{\"isUsage\":true,\"lcdDriverType\":\"tc-touch-d1\",\"deviceConn\":\"4660_22136\","
                + "\"currency\":\" UAH\",\"sumStr\":\"Sum\",\"changeStr\":\"Change\"}}");
        // Waiting for the logo's bytes first keeps the order's screens after them in the recorded
        // stream.
        Waits.until(page, () -> UsbPrinter.received("4660_22136").length > 0); // the logo, 500 ms after init
        page.call("clientdisplaylcd", "{\"orderStatus\":\"add\",\"product\":\"Tea\",\"price\":\"3.5\",\"sum\":\"3.5\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"pay\",\"sum\":\"3.5\",\"change\":\"1.5\"}");
        page.call("clientdisplaylcd", "{\"orderStatus\":\"clean\"}");

        // Every screen starts with ESC @, the two lines are joined by CR LF, and clean sends only
        // ESC @; the whole stream is compared, so the logo step leaves only the first reset here.
        assertEquals("\u001b@\u001b@Tea: 3.50\r\nSum: 3.50\u001b@Sum: 3.50 UAH\r\nChange: 1.50 UAH\u001b@",
                new String(UsbPrinter.received("4660_22136"), StandardCharsets.ISO_8859_1));
    }
}
