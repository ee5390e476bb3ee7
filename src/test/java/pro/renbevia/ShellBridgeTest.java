package pro.renbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import page.Downloads;
import page.Page;
import page.RecordingWebView;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.module.actionSend.ActionSendAdapter;
import servers.HttpEcho;

/** The page's general bridge calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellBridgeTest {

    @Test
    public void deviceInfoComesFromBuild() throws Exception {
        Page page = Page.start(null);
        JsonObject info = JsonParser.parseString((String) page.call("getDeviceInfo")).getAsJsonObject();
        assertEquals(Build.MANUFACTURER, info.get("manufacturer").getAsString());
        assertEquals(Build.MODEL, info.get("model").getAsString());
        assertEquals(Build.VERSION.SDK_INT, info.get("sdkVersion").getAsInt());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        Page page = Page.start(null);
        page.call("showToast", "Receipt printed");
        assertEquals("Receipt printed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openurlStartsView() throws Exception {
        Page page = Page.start(null);
        page.call("openurl", "https://help.pos-app.example/faq");
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.pos-app.example/faq"), view.getData());
    }

    @Test
    public void httpsenderPostsTheData() throws Exception {
        Page page = Page.start(null);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            page.call("httpsender", "http://127.0.0.1:" + echo.port() + "/sales", "{\"sum\":12.5}");
            Waits.until(page, () -> !echo.received().isEmpty());
            String got = echo.received().get(0);
            assertTrue(got, got.startsWith("POST /sales\n"));
            assertTrue(got, got.contains("Content-type: application/json; charset=UTF-8\n"));
            assertTrue(got, got.endsWith("\n\n{\"sum\":12.5}"));
        }
    }

    @Test
    public void httpsender2MakesTheDescribedRequest() throws Exception {
        Page page = Page.start(null);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            String json = "{\"url\":\"http://127.0.0.1:" + echo.port() + "/orders/5\",\"requestMethod\":\"PUT\","
                    + "\"headers\":[{\"name\":\"X-Shop\",\"value\":\"7\"}],\"data\":\"{\\\"qty\\\":2}\"}";
            JsonObject sent = JsonParser.parseString((String) page.call("httpsender2", json)).getAsJsonObject();
            assertEquals(200, sent.get("responseCode").getAsInt());
            String data = sent.get("data").getAsString();
            assertTrue(data, data.startsWith("PUT /orders/5\n"));
            assertTrue(data, data.contains("X-shop: 7\n"));
            assertTrue(data, data.endsWith("\n\n{\"qty\":2}"));
            assertNull(sent.get("error"));
        }
    }

    @Test
    public void httpsender2ReturnsErrorBodiesAndFailures() throws Exception {
        Page page = Page.start(null);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            JsonObject notFound = JsonParser.parseString((String) page.call("httpsender2",
                    "{\"url\":\"http://127.0.0.1:" + echo.port() + "/x?status=404\"}")).getAsJsonObject();
            assertEquals(404, notFound.get("responseCode").getAsInt());
            assertTrue(notFound.get("data").getAsString().startsWith("GET /x?status=404\n"));
        }
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        JsonObject refused = JsonParser.parseString((String) page.call("httpsender2",
                "{\"url\":\"http://127.0.0.1:" + closed + "/\",\"requestMethod\":\"POST\",\"data\":\"x\"}")).getAsJsonObject();
        assertEquals(0, refused.get("responseCode").getAsInt());
        assertTrue(refused.get("error").getAsString().contains("ConnectException"));
        assertNull(refused.get("data"));
    }

    @Test
    public void notificationOpensMainActivity() throws Exception {
        Page page = Page.start(null);
        page.call("notification", "Stock", "Milk is running out");
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News", nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals("Stock", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Milk is running out", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void actionSendSharesTextAndLogsTheChosenApp() throws Exception {
        Page page = Page.start(null);
        BlockingQueue<String> logged = new LinkedBlockingQueue<>();
        AppMeasurementSdk.getInstance(page.activity).setEventInterceptor((origin, name, params, time) ->
                logged.add(name + " " + params.getString("item_id") + " " + params.getString("content_type")));
        page.call("action_send", "{\"type\":\"text\",\"format\":\"plain\",\"text\":\"Receipt 12\",\"title\":\"Send\"}");
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Receipt 12", send.getStringExtra(Intent.EXTRA_TEXT));

        // The person picks an app; the chooser tells the app through the IntentSender it was given.
        PendingIntent picked = PendingIntent.getBroadcast(page.activity, 0,
                new Intent(page.activity, ActionSendAdapter.ChooserReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals(picked.getIntentSender(), chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));
        picked.send(page.activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")));
        page.idle();
        assertEquals("share com.example.mail text/plain", logged.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void actionSendDownloadsTheFileThenSharesIt() throws Exception {
        Page page = Page.start(null);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            page.call("action_send", "{\"type\":\"application\",\"format\":\"pdf\",\"text\":\"Invoice\",\"title\":\"Send\","
                    + "\"file\":{\"fileName\":\"invoice.pdf\",\"fileUrl\":\"http://127.0.0.1:" + echo.port() + "/invoice.pdf\"}}");
            assertNull(shadowOf(page.activity).getNextStartedActivity());

            Downloads.run(page, new JsonArray());
            Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("pro.renbevia.provider", stream.getAuthority());
            // (left open: closing a provider's stream needs java.io opened to Robolectric)
            InputStream in = page.activity.getContentResolver().openInputStream(stream);
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("GET /invoice.pdf\n"));
        }
    }

    @Test
    public void actionSendSharesNothingWhenTheDownloadFails() throws Exception {
        Page page = Page.start(null);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            page.call("action_send", "{\"type\":\"application\",\"format\":\"pdf\",\"text\":\"Invoice\",\"title\":\"Send\","
                    + "\"file\":{\"fileName\":\"lost.pdf\",\"fileUrl\":\"http://127.0.0.1:" + echo.port() + "/lost.pdf?status=500\"}}");

            Downloads.run(page, new JsonArray());
            assertNull(shadowOf(page.activity).getNextStartedActivity());

            // the failed request is over: the next share goes through
            page.call("action_send", "{\"type\":\"text\",\"format\":\"plain\",\"text\":\"Receipt 12\",\"title\":\"Send\"}");
            Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Receipt 12", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void clearBrowserDataClearsTheCacheWithFiles() throws Exception {
        Page page = Page.start(null);
        page.call("clearBrowserData");
        // through the bridge's own checkWebView; a WebView's cache is the app's
        WebView webView = page.activity.findViewById(R.id.checkWebView);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void appVersionCutoutsAndLogSettings() throws Exception {
        Page page = Page.start(null);
        assertEquals(page.activity.getPackageManager().getPackageInfo("pro.renbevia", 0).versionCode, page.call("getAppVersion"));
        assertEquals(0, page.call("getDisplayCutoutTop"));
        assertEquals(0, page.call("getDisplayCutoutBottom"));
        page.call("setLogLevel", "debug");
        page.call("setServerLogging", true);
    }

    @Test
    public void pageGetsStatementsAndEscapedValuesOnItsThread() throws Exception {
        Page page = Page.start(null);
        WebViewSender sender = new WebViewSender(page.activity, (WebView) page.activity.findViewById(R.id.webView));
        int before = page.scripts().size();
        Thread bridge = new Thread(() -> {
            sender.sendResult("javascript:app.main.ready()");
            sender.sendResult("app.main.count(2)");
            sender.sendResult("app.main.set", "it's \"12\"\n</script>");
            sender.sendMessage(3, "Saved");
        });
        bridge.start();
        bridge.join();
        assertEquals(before, page.scripts().size()); // waiting for the main thread
        page.idle();
        assertEquals(List.of("app.main.ready()", "app.main.count(2)",
                "app.main.set(\"it\\u0027s \\\"12\\\"\\n\\u003c/script\\u003e\")", "app.main.message(\"Saved\")"),
                page.scripts().subList(before, page.scripts().size()));
        sender.onDestroy();
        sender.sendResult("app.main.late()");
        page.idle();
        assertEquals(before + 4, page.scripts().size());
    }
}
