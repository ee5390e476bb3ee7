package pro.renbevia.module.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.posin.device.CashDrawer;
import com.posin.device.Printer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import page.BluetoothPick;
import page.BluetoothPrinter;
import page.Dralero;
import page.Page;
import page.RecordingWebView;
import page.SystemPrinter;
import page.UsbPrinter;
import page.Woyou;
import pro.renbevia.Waits;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.escpos.ethernet.UniversalEthernet;
import servers.NetworkPrinter;

/** The print jobs as the page asks for them on the bridge, checked at the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, UsbPrinter.class, SystemPrinter.class})
public class PrintersTest {

    static final String TEXT = "'strings':[{'type':'text','value':'Hi','position':'left','font':1},"
            + "{'type':'byte','byteValue':[27,100,3]}]";
    static final String HTML = "'html':{'code':'<div id=\\'downimg\\'>Total 5.00</div>'}";
    /** What "Hi" + the byte entry give: left, font 1, text, LF, the bytes. */
    static final byte[] TEXT_BYTES = {0x1B, 0x61, 0, 0x1B, 0x21, 0, 'H', 'i', 0x0A, 27, 100, 3};
    static final byte[] CUT = {0x1D, 0x56, 0x01};

    NetworkPrinter network;

    @After
    public void tearDown() throws Exception {
        if (network != null) network.close();
        System.clearProperty(UniversalEthernet.PORT_PROPERTY);
    }

    static String json(String s) {
        return s.replace('\'', '"');
    }

    static String job(String mode, String printer, String rest) {
        return json("{'printer':{'mode':'" + mode + "','charset':'UTF-8'" + printer + "}," + rest + "}");
    }

    static void await(Page page, BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", Waits.until(page, done));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    static byte[] tail(byte[] b, int n) {
        return Arrays.copyOfRange(b, b.length - n, b.length);
    }

    /** A raster of the render of "Total 5.00": GS v 0, 384 dots (48 bytes) wide, 32 rows, each dot set where the picture is black. */
    static void assertRaster(byte[] b, int at) {
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0, 32, 0}, Arrays.copyOfRange(b, at, at + 8));
        assertPicture(b, at + 8, false);
    }

    /** 48 bytes a row, 32 rows, a bit (the highest first) for each dot of the page's picture halved: set for black, or for white if inverted. */
    static void assertPicture(byte[] b, int at, boolean inverted) {
        byte[] png = RecordingWebView.render("Total 5.00");
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        int black = 0;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 384; x++) {
                boolean set = (b[at + 48 * y + x / 8] >> (7 - x % 8) & 1) == 1;
                assertEquals("dot " + x + "," + y, picture.getPixel(2 * x, 2 * y) == Color.BLACK ^ inverted, set);
                black += picture.getPixel(2 * x, 2 * y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("the text is printed black", black > 100);
    }

    @Test
    public void ethernetPrintsTextAndImageJobsOnTheNetworkPrinter() throws Exception {
        network = NetworkPrinter.start("127.0.0.1", 0, "UTF-8", null);
        System.setProperty(UniversalEthernet.PORT_PROPERTY, String.valueOf(network.port()));
        Page page = Page.start(null);

        page.call("escpos_universal_ethernet", job("text", ",'ip':'127.0.0.1'", TEXT));
        await(page, () -> network.jobs.size() == 1);
        assertArrayEquals(concat(EscposToByte.init, TEXT_BYTES, CUT), network.jobs.get(0));

        page.call("escpos_universal_ethernet", job("image", ",'ip':'127.0.0.1'", TEXT + "," + HTML));
        await(page, () -> network.jobs.size() == 2);
        byte[] image = network.jobs.get(1);
        assertArrayEquals(EscposToByte.init, Arrays.copyOf(image, 2));
        assertRaster(image, 2);
        assertArrayEquals(new byte[]{27, 100, 3, 0x1D, 0x56, 0x01}, tail(image, 6));
    }

    @Test
    public void ethernetReconnectsBeforeEachImageOnPsh58() throws Exception {
        network = NetworkPrinter.start("127.0.0.1", 0, "UTF-8", null);
        System.setProperty(UniversalEthernet.PORT_PROPERTY, String.valueOf(network.port()));
        Page page = Page.start(null);
        Bitmap black = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        black.compress(Bitmap.CompressFormat.PNG, 100, png);

        page.call("escpos_universal_ethernet", job("text", ",'ip':'127.0.0.1','manufacturer':'PosSector','model':'psh58'",
                "'strings':[{'type':'text','value':'Hi','position':'left','font':1},{'type':'image','value':'"
                        + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "'}]"));
        await(page, () -> network.jobs.size() == 2);

        assertArrayEquals(concat(EscposToByte.init, Arrays.copyOf(TEXT_BYTES, 9)), network.jobs.get(0));
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, (byte) 0xFF, 0x0A, 0, 0, 0x1D, 0x56, 0x01}, network.jobs.get(1));
    }

    @Test
    public void usbPrintsOnceThePersonAllowsThePrinter() throws Exception {
        Page page = Page.start(null);
        UsbPrinter.attach("514_1046", false);

        page.call("escpos_universal_usb", job("text", ",'connection':'514_1046'", TEXT));
        page.waitFor(100);
        assertEquals(0, UsbPrinter.received("514_1046").length);

        UsbPrinter.answer("514_1046", true);
        await(page, () -> UsbPrinter.received("514_1046").length == TEXT_BYTES.length + 3);
        assertArrayEquals(concat(TEXT_BYTES, CUT), UsbPrinter.received("514_1046"));

        page.call("escpos_universal_usb", job("image", ",'connection':'514_1046'", TEXT + "," + HTML));
        int at = TEXT_BYTES.length + 3;
        await(page, () -> UsbPrinter.received("514_1046").length > at + 2 + 8 + 48 * 32 + 6);
        byte[] image = Arrays.copyOfRange(UsbPrinter.received("514_1046"), at, UsbPrinter.received("514_1046").length);
        assertArrayEquals(EscposToByte.init, Arrays.copyOf(image, 2));
        assertRaster(image, 2);
        assertArrayEquals(new byte[]{27, 100, 3, 0x1D, 0x56, 0x01}, tail(image, 6));
    }

    @Test
    public void usbPrintsNothingWhenThePersonDenies() throws Exception {
        Page page = Page.start(null);
        UsbPrinter.attach("514_1046", false);

        page.call("escpos_universal_usb", job("text", ",'connection':'514_1046'", TEXT));
        UsbPrinter.answer("514_1046", false);
        String denied = RuntimeEnvironment.getApplication().getString(pro.renbevia.R.string.permission_denied_for_device);
        await(page, () -> denied.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, UsbPrinter.received("514_1046").length);
    }

    @Test
    public void bluetoothPrintsOnThePrinterSocket() throws Exception {
        Page page = Page.start(null);
        BluetoothPrinter.put(page, "66:12:34:56:78:9A", "BT printer");

        page.call("escpos_universal_bluetooth", job("text", ",'mac':'66:12:34:56:78:9A'", TEXT));
        await(page, () -> BluetoothPrinter.received.size() == 2 + TEXT_BYTES.length + 3);
        assertArrayEquals(concat(EscposToByte.init, TEXT_BYTES, CUT), BluetoothPrinter.received.toByteArray());

        BluetoothPrinter.received.reset();
        page.call("escpos_universal_bluetooth", job("image", ",'mac':'66:12:34:56:78:9A'", TEXT + "," + HTML));
        await(page, () -> BluetoothPrinter.received.size() == 2 + 8 + 48 * 32 + 3 + 3);
        byte[] image = BluetoothPrinter.received.toByteArray();
        assertArrayEquals(EscposToByte.init, Arrays.copyOf(image, 2));
        assertRaster(image, 2);
        assertArrayEquals(CUT, tail(image, 3));
    }

    @Test
    public void bluetoothPrinterSwitchedOffDuringAJobIsReportedOnce() throws Exception {
        Page page = Page.start(null);
        BluetoothDevice printer = BluetoothPrinter.put(page, "66:12:34:56:78:9A", "BT printer");
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        // every write fails
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                throw new IOException("printer off");
            }
        });
        page.call("escpos_universal_bluetooth", job("text", ",'mac':'66:12:34:56:78:9A'", TEXT));
        await(page, () -> "Connection Failed".equals(ShadowToast.getTextOfLatestToast()));
        page.waitFor(500);
        assertEquals(3, ShadowToast.shownToastCount()); // connecting, connected, failed
    }

    @Test
    public void bluetoothSearchSendsThePickedPrinterToThePage() throws Exception {
        Page page = Page.start(null);
        BluetoothPrinter.put(page, "66:12:34:56:78:9A", "BT printer");
        BluetoothPrinter.put(page, "66:12:34:56:78:9B", "Other printer");

        page.call("bluetoothSearch");
        JsonArray mac = new JsonArray();
        mac.add("66:12:34:56:78:9A");
        BluetoothPick.run(page, mac);

        assertTrue(page.scripts().contains("app.settings.device.list.edit.getdevicelist.bluetooth('66:12:34:56:78:9A')"));
    }

    @Test
    public void deviceListShowsTheUsbPrinter() throws Exception {
        Page page = Page.start(null);
        UsbPrinter.attach("514_1046", false);

        Object json = page.call("getdevicelist");

        assertEquals(JsonParser.parseString("{'products':[{'vendorid':1046,'productid':514,'name':'/dev/bus/usb/001/514_1046',"
                + "'class':0,'protocol':0,'subclass':0}],'count':1}"), JsonParser.parseString((String) json));
        assertTrue(page.scripts().contains("app.settings.device.list.edit.getdevicelist.usb('" + json + "')"));
    }

    @Test
    public void posinPrintsOnTheBuiltInPrinterAndKicksTheDrawer() throws Exception {
        Printer.output.reset();
        CashDrawer.kicks.clear();
        Page page = Page.start(null);

        page.call("escpos_posin", job("text", "", TEXT));

        assertArrayEquals(concat(TEXT_BYTES, CUT), Printer.output.toByteArray());
        assertEquals(Arrays.asList("2:255", "5:255"), CashDrawer.kicks);

        Printer.output.reset();
        page.call("escpos_posin", job("image", "", HTML));
        await(page, () -> Printer.output.size() > 0);
        byte[] image = Printer.output.toByteArray();
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01}, Arrays.copyOf(image, 5));
        assertRaster(image, 5);
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x01, 0x1B, 0x40}, tail(image, 5));
        assertEquals(4, CashDrawer.kicks.size());
    }

    @Test
    public void sunmiPrintsThroughTheVendorService() throws Exception {
        Page page = Page.start(null);
        Woyou.install(page);

        page.call("escpos_sunmi", job("text", "", TEXT.replace("'font':1", "'font':2")));
        await(page, () -> Woyou.calls.contains("cutPaper()"));

        assertEquals(Arrays.asList("openDrawer()", "printerInit()", "setAlignment(0)", "setFontName(\"gh\")", "setFontSize(30.0)",
                "printText(\"Hi\")", "printText(\"\n\")", "lineWrap(1)", "cutPaper()"), Woyou.calls);

        Woyou.calls.clear();
        page.call("escpos_sunmi", job("image", "", HTML));
        await(page, () -> Woyou.calls.contains("cutPaper()"));
        assertEquals(Arrays.asList("openDrawer()", "printerInit()", "setAlignment(1)", "printBitmap(384x32)", "lineWrap(1)", "cutPaper()"),
                Woyou.calls);
    }

    @Test
    public void draleroPrintsThroughTheTerminalService() throws Exception {
        Page page = Page.start(null);
        Dralero.run(page, new JsonArray());

        page.call("escpos_dralero", job("text", "", TEXT));
        await(page, () -> Dralero.calls.toString().contains("printText("));
        page.call("escpos_dralero", job("image", "", TEXT + "," + HTML));
        await(page, () -> Dralero.calls.toString().contains("printBmpFast("));

        // initPrinter() goes out at once and is lost while the service is not bound yet; the prints wait for it
        List<String> prints = new ArrayList<>(Dralero.calls);
        prints.removeIf("initPrinter()"::equals);
        assertEquals(Arrays.asList("printText(\"Hi\" 8 LEFT)", "printBmpFast(384x32, 1)"), prints);
    }

    @Test
    public void driverAppsGetTheJobAsJsonOrPng() throws Exception {
        Page page = Page.start(null);

        page.call("init", json("{'ingenico_apos_printer':{'isUsage':true}}"));
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pro.renbevia.ingenico_apos_driver.action.PRINT", wake.getAction());
        assertNull(wake.getExtras());

        String text = job("text", "", TEXT);
        page.call("escpos_smartpos", text);
        Intent smartpos = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pro.renbevia.smartpaydriver", smartpos.getPackage());
        Request sent = new Gson().fromJson(smartpos.getStringExtra("pro.renbevia.smartpaydriver.extra.PRINT_JSON"), Request.class);
        assertEquals("Hi", sent.strings[0].value);
        assertArrayEquals(new byte[]{27, 100, 3}, sent.strings[1].byteValue);

        page.call("escpos_x990", job("image", "", HTML));
        await(page, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent x990 = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pro.renbevia.x990printservice.action.PRINT", x990.getAction());
        assertPng(x990.getStringExtra("pro.renbevia.x990printservice.extra.PRINT_JSON"));

        page.call("escpos_ingenico_apos", job("image", "", HTML));
        await(page, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent apos = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("pro.renbevia.ingenicoapos", apos.getPackage());
        assertPng(apos.getStringExtra("pro.renbevia.ingenico_apos_driver.extra.PRINT_JSON"));
    }

    static void assertPng(String base64) {
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(384, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
    }

    @Test
    public void systemPrintPrintsTheRenderedReceipt() throws Exception {
        SystemPrinter.jobs.clear();
        Page page = Page.start(null);

        page.call("system_print", job("image", "", HTML));
        await(page, () -> SystemPrinter.jobs.size() == 1);

        assertEquals("\"Renbevia android print\" on UNKNOWN_LANDSCAPE, document Renbevia android print (1 page), picture 384x32",
                SystemPrinter.jobs.get(0));
    }

    @Test
    public void tsplPrintsTextAndImageLabelsOverUsb() throws Exception {
        Page page = Page.start(null);
        UsbPrinter.attach("515_1046", true);
        String data = "'data':{'connectionParams':{'usb':'515_1046'},'sizes':{'labelWidthMM':'58','labelHeightMM':'40',"
                + "'labelWidthPX':'464','labelHeightPX':'320','dpi':'203'},'labelParams':{'density':'8','direction':'down',"
                + "'speed':'4','gapMM':'2','codepage':'1251'},'printParams':{'printMode':'";
        String settings = "SIZE 58.0 mm, 40.0 mm\r\nGAP 2.0 mm, 0 mm\r\nDENSITY 8\r\nDIRECTION 0,0\r\nSPEED 4\r\nSHIFT 0\r\nREFERENCE 0,0\r\n";

        page.call("tspl_usb", json("{" + data + "text'}},'printData':{'copiesCount':'2','strings':["
                + "{'type':'text','align':'center','value':'ABC','fontSize_text':'3','textLines':'1','x_multiplication':'1','y_multiplication':'1'},"
                + "{'type':'text','align':'left','value':'Цена','fontSize_text':'8','textLines':'1','x_multiplication':'1','y_multiplication':'1'}]}}"));
        await(page, () -> UsbPrinter.received("515_1046").length > 0);
        assertEquals("CODEPAGE 1251\r\nCLS\r\n" + settings + "TEXT 208,10,\"3\",1,1,1,\"ABC\"\r\nTEXT 0,39,\"8\",1,1,1,\"Цена\"\r\nPRINT 1,2\r\n",
                new String(UsbPrinter.received("515_1046"), "cp1251"));

        UsbPrinter.attach("515_1046", true);
        page.call("tspl_usb", json("{" + data + "image'}},'printData':{'copiesCount':'1','html':'<div id=\\'downimg\\'>Total 5.00</div>'}}"));
        await(page, () -> UsbPrinter.received("515_1046").length > 0);
        String label = new String(UsbPrinter.received("515_1046"), StandardCharsets.ISO_8859_1);
        assertTrue(label, label.startsWith(settings + "CLS\r\nBITMAP 0,0,48,32,1,"));
        assertPicture(label.getBytes(StandardCharsets.ISO_8859_1), (settings + "CLS\r\nBITMAP 0,0,48,32,1,").length(), true);
        assertTrue(label.endsWith("\u0000\r\nPRINT 1,1\r\n"));
        assertEquals(label.length(), (settings + "CLS\r\nBITMAP 0,0,48,32,1,").length() + 48 * 32 + 1 + "\r\nPRINT 1,1\r\n".length());
    }
}
