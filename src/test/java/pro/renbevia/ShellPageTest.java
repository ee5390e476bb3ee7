/*
 * Tests how MainActivity hosts the page in its WebView: start URL, progress bar and splash, cookie
 * saving, load errors through ErrorActivity, the file chooser, downloads, JavaScript alerts and
 * the shortcut check. Each test takes the WebView's clients and listeners from Robolectric shadows
 * and calls their callbacks directly, as the WebView would. Activity results and queued downloads
 * are fed back through the Result and Downloads helpers.
 */
package pro.renbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import page.Downloads;
import page.Page;
import page.RecordingWebView;
import page.Result;
import servers.HttpEcho;

/** The page is hosted in the WebView as MainActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellPageTest {

    /**
     * The default start page. It is also what a rejected shortcut and a reload after an error must
     * load.
     */
    private static final String URL = "https://online.pos-app.example?app=android";

    private static WebView webView(Page page) {
        return page.activity.findViewById(R.id.webView);
    }

    @Test
    public void loadsThePageShowsProgressThenHidesSplashAndSavesCookies() {
        Page page = Page.start(null);
        WebView webView = webView(page);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The bridge object is registered under the name Android.
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));

        // Progress 100 shows as 10000 on the bar, so the bar counts in hundredths of a percent.
        // Idling one second runs delayed main-thread work, so the splash is already hidden by the
        // next check.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10000, ((ProgressBar) page.activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.GONE, page.activity.findViewById(R.id.splashLoading).getVisibility());

        // A cookie set for the URL is copied into the default shared preferences under "cookie"
        // when a resource loads.
        CookieManager.getInstance().setCookie(URL, "sid=42");
        shadowOf(webView).getWebViewClient().onLoadResource(webView, URL);
        assertEquals("sid=42", PreferenceManager.getDefaultSharedPreferences(page.activity).getString("cookie", null));
    }

    @Test
    public void loadErrorOpensErrorActivityAndItsReturnReloadsThePage() {
        Page page = Page.start(null);
        WebView webView = webView(page);
        // On error code -2 the WebView is first switched to about:blank.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(ErrorActivity.class.getName(), opened.intent.getComponent().getClassName());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, opened.intent).setup().get();
        // ErrorActivity shows the code and description it got through the intent as plain text.
        assertEquals("-2", ((TextView) error.findViewById(R.id.error_code)).getText().toString());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) error.findViewById(R.id.error_description)).getText().toString());
        // try_again finishes ErrorActivity. Its result code then goes back to MainActivity with
        // the original request code, which reloads the start URL and shows the splash again.
        error.findViewById(R.id.try_again).performClick();
        assertTrue(error.isFinishing());

        Result.run(page, JsonParser.parseString("[" + opened.requestCode + ", " + shadowOf(error).getResultCode() + "]").getAsJsonArray());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.splashLoading).getVisibility());
    }

    @Test
    public void chosenFileReachesThePageCallback() {
        Page page = Page.start(null);
        WebView webView = webView(page);
        // A one-element array lets the lambda store the value the callback receives.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The stub asks to open one image file. createIntent returns null, so the GET_CONTENT
        // intent checked below must be built by the app itself.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });

        ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
        // The started activity is a chooser that wraps a GET_CONTENT intent with the accepted
        // type.
        Intent getContent = opened.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());

        // The arguments are the request code, -1 (RESULT_OK), an empty extras object and the
        // picked URI. The page callback receives an array whose first entry is that URI.
        Result.run(page, JsonParser.parseString("[" + opened.requestCode + ", -1, {}, \"content://media/external/images/7\"]").getAsJsonArray());
        assertEquals(Uri.parse("content://media/external/images/7"), chosen[0][0]);
    }

    @Test
    public void downloadAsksForStorageThenGoesToDownloadManager() throws Exception {
        Page page = Page.start(null);
        WebView webView = webView(page);
        try (HttpEcho echo = HttpEcho.start("127.0.0.1", 0)) {
            String file = "http://127.0.0.1:" + echo.port() + "/files/report.pdf";
            // Without storage permission, the first attempt only requests WRITE_EXTERNAL_STORAGE
            // and starts no download.
            shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);

            shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Once the permission is granted, the same call starts the download. The toast names
            // the file after the last path segment of its URL.
            shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
            page.idle();
            assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

            // Downloads.run completes the queued DownloadManager request. The saved file holds the
            // echo server's reply, which begins with the request line.
            Downloads.run(page, new JsonArray());
            DownloadManager dm = (DownloadManager) page.activity.getSystemService(DownloadManager.class);
            DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, shadowOf(request).getStatus());
            File saved = new File(shadowOf(request).getDestination().getPath());
            assertEquals("report.pdf", saved.getName());
            assertTrue(Files.readString(saved.toPath()).startsWith("GET /files/report.pdf"));
        }
    }

    @Test
    public void jsAlertShowsADialog() {
        Page page = Page.start(null);
        WebView webView = webView(page);
        boolean[] confirmed = {false};
        // The receiver records when the JsResult is confirmed.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) { confirmed[0] = true; }
        });
        // onJsAlert returning true means the app shows the alert in its own dialog instead of the
        // default one.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, URL, "Shift closed", result));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        assertEquals("Shift closed", shadowOf(dialog).getMessage().toString());
        // The result stays unconfirmed until OK is pressed. The click's effect runs on the main
        // looper, hence the idle before the last check.
        assertFalse(confirmed[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void shortcutFromAnotherSiteIsNotLoaded() {
        // A shortcut extra that points at another host is ignored, and the default URL loads
        // instead.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("shortcuts", "https://evil.example/?app=android");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
