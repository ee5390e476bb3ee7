/*
 * Runs each scale protocol the app supports against a local Scales server and checks that the
 * weight it reports reaches the page as an exact app.main.weight.set script, and that the scale
 * goes quiet after deinit. In the USB cases the device is attached under KEY to the server's port.
 * The built-in serial case uses a FIFO file, and the network case goes through initDevice. Tests
 * keep the scale and page in fields, so stop() can deinit, close and unbind even after a failed
 * assertion.
 */
package pro.renbevia.module.weights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import page.Page;
import page.RecordingWebView;
import page.Usb;
import pro.renbevia.R;
import pro.renbevia.Waits;
import servers.HttpEcho;
import servers.Scales;

/** Scales: a stand-in scale weighs, the weight reaches the page, deinit stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ScalesTest {
    /**
     * Key shared by Usb.attach and the UsbSerialDevice bridge; stop() unbinds the bridge under
     * this same key.
     */
    private static final String KEY = "29987_6790";

    /**
     * Gives each test a fresh directory; only the built-in serial test uses it, for the FIFO path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Scales scale;
    private Page page;

    @After
    public void stop() throws Exception {
        // The null checks cover a test that failed before it started the page or the scale.
        if (page != null) page.call("deinit");
        if (scale != null) scale.close();
        UsbSerialDevice.bridge(KEY, null);
    }

    private Page startWithUsbScale(String protocol, String kg, String... settings) throws Exception {
        // Port 0 lets the server pick a free port, which scale.port() reads back for the attach
        // below.
        scale = Scales.start("127.0.0.1", 0, protocol, kg, settings);
        // The device is attached before Page.start, so it is already listed when the app comes up
        // and no attach broadcast is needed.
        Usb.attach(KEY, "127.0.0.1:" + scale.port());
        // Also stores the page in the field so stop() can deinit it.
        return page = Page.start(null);
    }

    private static String weight(String company, String type, String mode, String connection) {
        // Plain concatenation with no escaping, so the arguments must not contain quotes or
        // backslashes; weight("cas", "usb", "request", KEY) gives
        // {"weight":{"company":"cas","type":"usb","mode":"request","connection":"29987_6790"}}.
        return "{\"weight\":{\"company\":\"" + company + "\",\"type\":\"" + type + "\",\"mode\":\"" + mode
                + "\",\"connection\":\"" + connection + "\"}}";
    }

    private static void await(Page page, String script) throws Exception {
        // contains compares whole strings, so the script must match exactly; the failure message
        // lists every script seen.
        assertTrue(page.scripts() + " has " + script, Waits.until(page, () -> page.scripts().contains(script)));
    }

    /** After the stop call (and one reading still under way) the scale falls quiet: neither polled nor heard for 900 ms. */
    private void assertStopped(Page page) throws Exception {
        // Up to 30 windows of 900 ms, about 27 s. A reading already under way at deinit can land
        // in the first window, so the check passes at the first window with no new requests and no
        // new scripts.
        for (int i = 0; i < 30; i++) {
            int requests = scale.requests.get(), scripts = page.scripts().size();
            page.waitFor(900);
            if (requests == scale.requests.get() && scripts == page.scripts().size()) return;
        }
        fail("the scale is still polled or heard: " + page.scripts().size() + " scripts");
    }

    /** At least 3 frames sent, and a weight on the page for each (the last may be on its way). */
    private boolean joined(Page page) {
        int frames = scale.frames.get();
        // Example: with 5 frames sent, at least 4 matching scripts are needed, since the fifth may
        // not have arrived yet.
        return frames >= 3 && page.scripts().stream().filter("app.main.weight.set('1.250')"::equals).count() >= frames - 1;
    }

    @Test
    public void casRequestModeOverUsb() throws Exception {
        page = startWithUsbScale("cas", "1.25");
        page.call("init", weight("cas", "usb", "request", KEY));
        // The expected text differs by protocol: cas gives three decimals in quotes, iks in
        // listener mode pads to two integer digits, axis and the built-in port give a bare number.
        await(page, "app.main.weight.set('1.250')");
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void casListenerModeOverUsb() throws Exception {
        page = startWithUsbScale("cas", "-0.5", "listener");
        page.call("init", weight("cas", "usb", "listener", KEY));
        await(page, "app.main.weight.set('-0.500')");
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void iksRequestModeOverUsb() throws Exception {
        page = startWithUsbScale("iks", "12.345");
        page.call("init", weight("iks", "usb", "request", KEY));
        await(page, "app.main.weight.set('12.345')");
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void iksListenerModeOverUsb() throws Exception {
        page = startWithUsbScale("iks", "3.21", "listener");
        page.call("init", weight("iks", "usb", "listener", KEY));
        // The scale was started with 3.21, and the app shows it padded as 03.210.
        await(page, "app.main.weight.set('03.210')");
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void axisOverUsb() throws Exception {
        page = startWithUsbScale("axis", "-1.234", "split");
        page.call("init", weight("axis", "usb", "request", KEY));
        // Unquoted, unlike the cas and iks scripts.
        await(page, "app.main.weight.set(-1.234)");
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void casOnTheBuiltInSerialPort() throws Exception {
        // The connection is a file path in the temporary folder, not a device key, and the company
        // is left empty.
        String port = new File(tmp.getRoot(), "escale").getPath();
        scale = Scales.fifo(port, "2.5");
        page = Page.start(null);
        page.call("init", weight("", "serial", "listener", port));
        await(page, "app.main.weight.set(2.500)");
        // the scale's endless reader leaves the app's other background work running
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            page.call("httpsender", "http://127.0.0.1:" + echo.port() + "/sales", "{}");
            // The result of until is ignored here; the assertion below reports the failure.
            // Checking exactly one request also catches a duplicate send.
            Waits.until(page, () -> !echo.received().isEmpty());
            assertEquals(1, echo.received().size());
        }
        page.call("deinit");
        assertStopped(page);
    }

    @Test
    public void networkScaleOverUdp() throws Exception {
        scale = Scales.start("127.0.0.1", 0, "shtrih", "1.25");
        page = Page.start(null);
        // %s is filled with the isUsage flag, true to use the device and false to release it.
        String device = "{\"id\":\"7\",\"os\":\"android\",\"type\":\"libra\",\"protocol\":\"android_shtrih_m_ip\",\"isUsage\":%s,"
                + "\"data\":{\"connectionParams\":{\"ip\":\"127.0.0.1:" + scale.port() + "\"}}}";
        page.call("initDevice", String.format(device, true));
        await(page, "app.main.weight.set('1.25')");
        // Repeating the init and then disabling means any second reader left behind by the repeat
        // would still show up as requests in assertStopped.
        page.call("initDevice", String.format(device, true));
        page.call("initDevice", String.format(device, false));
        assertStopped(page);
    }

    @Test
    public void casListenerJoinsFramesSplitAcrossChunks() throws Exception {
        page = startWithUsbScale("cas", "1.25", "listener", "split");
        page.call("init", weight("cas", "usb", "listener", KEY));
        // The message includes the scripts and frame count seen, to show how far the joining got.
        assertTrue(page.scripts() + " for " + scale.frames + " frames", Waits.until(page, () -> joined(page)));
    }

    @Test
    public void casRequestScalePluggedInWhileTheAppRuns() throws Exception {
        // The server runs but no device is attached yet, so init finds no scale.
        scale = Scales.start("127.0.0.1", 0, "cas", "0.75");
        page = Page.start(null);
        page.call("init", weight("cas", "usb", "request", KEY));
        UsbDevice device = Usb.attach(KEY, "127.0.0.1:" + scale.port());
        // Announces the device as the system does when a device is plugged in.
        page.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        await(page, "app.main.weight.set('0.750')");
    }

    @Test
    public void usbScaleOpensOnlyOncePermissionIsGranted() throws Exception {
        page = startWithUsbScale("iks", "0.5", "listener");
        UsbManager usb = (UsbManager) page.activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // Revokes the permission first, so init has to ask and the answer below decides.
        shadowOf(usb).revokePermission(device, page.activity.getPackageName());
        page.call("init", weight("iks", "usb", "listener", KEY));
        Intent answer = new Intent("pro.renbevia.android.crosswalk.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device);
        // Answers the permission request with a refusal.
        page.activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        String denied = page.activity.getString(R.string.permission_denied_for_device);
        // The wait's result is ignored; the following assertEquals reports a missing toast.
        Waits.until(page, () -> denied.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        // Checks the whole script list as text, so any weight.set at all fails the test.
        assertFalse(page.scripts().toString().contains("app.main.weight.set"));

        // Grants the permission in the shadow before the positive answer. The same Intent is
        // reused, and putExtra replaces the granted flag.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        page.activity.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(page, "app.main.weight.set('00.500')");
    }
}
