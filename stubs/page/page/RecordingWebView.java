/*
 * Part of the page stand-in (see PageStandIn): Robolectric's WebView shadow keeps only the last
 * script, so this one records every script the app sends to the page. It also stands in for the
 * renderer of the hidden checkWebView: when HTML is loaded into a WebView that has an "Android"
 * object with returnimage (HtmlToImage's), it answers with a PNG of the HTML's text, as
 * html2canvas would with a picture of the page.
 */
package page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /** Every script sent to a page, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Object android = getJavascriptInterface("Android");
        if (android == null) {
            return;
        }
        try {
            Method returnimage = android.getClass().getMethod("returnimage", String.class);
            returnimage.setAccessible(true);
            String png = "data:image/png;base64," + Base64.encodeToString(render(textOf(data)), Base64.NO_WRAP);
            Page.onBridge(() -> {
                try {
                    returnimage.invoke(android, png);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (NoSuchMethodException ignored) {
        }
    }

    /** The visible text of the body: scripts dropped, block ends as line breaks, tags removed. */
    static String textOf(String html) {
        String body = html.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?is).*<body>", "");
        return body.replaceAll("(?i)<br\\s*/?>|</(p|div|tr|h\\d|li)>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
    }

    /** Black text on white, at the double scale html2canvas is asked for (384 px wide). */
    static byte[] render(String text) {
        String[] lines = text.isEmpty() ? new String[]{" "} : text.split("\n");
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        paint.setAntiAlias(false);
        Bitmap bitmap = Bitmap.createBitmap(768, 48 * lines.length + 16, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i].trim(), 8, 48 * (i + 1), paint);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
