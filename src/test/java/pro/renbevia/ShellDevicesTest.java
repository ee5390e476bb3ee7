package pro.renbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Set;

import page.Camera;
import page.Page;
import page.RecordingWebView;
import page.Result;
import page.Services;
import page.Wifi;
import pro.renbevia.module.skysocket.SkySocketServer;
import pro.renbevia.module.skysocket.SkySocketService;
import servers.WsClient;

/** Scanner, LAN relay, second display, deinit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellDevicesTest {

    /**
     * Empty argument array, for helper runs that need no input.
     */
    private static final JsonArray NONE = new JsonArray();

    @After
    public void clearSettings() {
        System.clearProperty("renbevia.lan.address");
        System.clearProperty("renbevia.lan.port");
    }

    @Test
    public void qrscanSendsTheScannedCodeToTheCallback() throws Exception {
        Page page = Page.start(null);
        // The only difference from the no-camera test below is this run before qrscan, and that
        // keeps the scan from ending in the no-camera error.
        Camera.run(page, NONE);
        page.call("qrscan", "setGoods");
        // The scanned value holds a quote and a backslash. In the expected script both are escaped
        // with a backslash inside the single-quoted callback argument: 4820000'12\34 becomes
        // '4820000\'12\\34'.
        Camera.run(page, JsonParser.parseString("[\"4820000'12\\\\34\"]").getAsJsonArray());
        assertTrue(page.scripts().toString(), page.scripts().contains("app.main.barcode.set.setGoods('4820000\\'12\\\\34')"));
    }

    @Test
    public void qrscanWithoutCameraTellsThePage() throws Exception {
        Page page = Page.start(null);
        page.call("qrscan", "setGoods");
        // Only the last script sent to the page is checked.
        assertEquals("app.main.error(\"No camera found\")", page.scripts().get(page.scripts().size() - 1));
    }

    /**
     * Binding port 0 lets the system choose a free port. The socket is closed on return so the
     * relay can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void skySocketRelaysBetweenLanClientsAndStops() throws Exception {
        int port = freePort();
        System.setProperty("renbevia.lan.address", "127.0.0.1");
        System.setProperty("renbevia.lan.port", String.valueOf(port));
        Page page = Page.start(null);
        Wifi.run(page, NONE);
        // Enabling only queues the service; Services.run lets it start before isSkySocket is read.
        page.call("enableSkySocket", true);
        Services.run(page, NONE);
        assertEquals(true, page.call("isSkySocket"));
        assertTrue(page.scripts().contains("app.main.local_ws.setip(\"ws://127.0.0.1:" + port + "\")"));

        try (WsClient a = WsClient.connect("127.0.0.1", port); WsClient b = WsClient.connect("127.0.0.1", port)) {
            // The test reads the relay's static sessions set by reflection and waits until both
            // clients are in it, so the message is sent only after both are registered.
            Set<?> clients = ReflectionHelpers.getStaticField(SkySocketServer.class, "sessions");
            Waits.until(page, () -> clients.size() == 2); // the relay has both
            a.send("{\"order\":5,\"status\":\"ready\"}");
            // A message sent by one client reaches the other client unchanged.
            assertEquals("{\"order\":5,\"status\":\"ready\"}", b.next(30000));

            page.call("enableSkySocket", false);
            Services.run(page, NONE);
            assertEquals(false, page.call("isSkySocket"));
        }
    }

    @Test
    public void initSocketServerStartsTheRelayOnWifiAndDeinitStopsIt() throws Exception {
        System.setProperty("renbevia.lan.address", "127.0.0.1");
        System.setProperty("renbevia.lan.port", String.valueOf(freePort()));
        Page page = Page.start(null);
        Wifi.run(page, NONE);
        // Setting socket_server.isUsage in init starts the relay, just as enableSkySocket does.
        page.call("init", "{\"socket_server\":{\"isUsage\":true}}");
        Services.run(page, NONE);
        assertEquals(true, page.call("isSkySocket"));

        page.call("deinit");
        Services.run(page, NONE);
        assertEquals(false, page.call("isSkySocket"));
        // After deinit, no receiver for CONNECTIVITY_ACTION is left registered on the application.
        assertTrue(shadowOf(page.activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void dualDisplayAsksForOverlaysThenShowsThePagesData() throws Exception {
        // The second display is added before start so the activity can find it once dualDisplay is
        // turned on.
        int second = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        Page page = Page.start(null);
        page.call("init", "{\"dualDisplay\":true}");
        // With dualDisplay on, the app first asks for the overlay permission through an activity
        // started for a result.
        ShadowActivity.IntentForResult asked = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());

        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed before the result is fed back with the same request code and result
        // code 0. The dialog appears anyway, so showing it rests on the overlay setting, not on
        // the result code.
        Result.run(page, JsonParser.parseString("[" + asked.requestCode + ", 0]").getAsJsonArray());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DifferentDisplay);
        // The dialog opens on the added display, not the default one.
        assertEquals(second, ((DifferentDisplay) shown).getDisplay().getDisplayId());

        page.call("setDualDisplayData", "{\"total\":\"12.50\"}");
        // The data string appears unchanged in the dialog's text view.
        assertEquals("{\"total\":\"12.50\"}", ((TextView) shown.findViewById(R.id.dual_display_data)).getText().toString());
        shown.dismiss();
    }
}
