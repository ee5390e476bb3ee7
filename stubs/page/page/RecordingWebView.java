/*
 * Part of the page stand-in (see PageStandIn): Robolectric's WebView shadow keeps only the last
 * script, so this one records every script the app sends to the page. It also stands in for the
 * renderer of the hidden checkWebView: when HTML is loaded into a WebView that has an "Android"
 * object with returnimage (HtmlToImage's), it answers with a PNG of the HTML's text, as
 * html2canvas would with a picture of the page.
 */
package page;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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

    /** A 5x7 font for the printable ASCII characters: 5 columns a glyph, 2 hex digits each, the top row in the lowest bit. */
    static final String FONT = "000000000000005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C2241000041221C00082A1C2A0808083E08080050300000080808080800606000002010080402"
            + "3E5149453E00427F400042615149462141454B311814127F1027454545393C4A49493001710905033649494936064949291E003636000000563600000814224100141414141400412214080201510906"
            + "3E415D551E7E1111117E7F494949363E414141227F4141221C7F494949417F090901013E414151327F0808087F00417F41002040413F017F081422417F404040407F0204027F7F0408107F3E4141413E"
            + "7F090909063E4151215E7F09192946464949493101017F01013F4040403F1F2040201F7F2018207F631408146303047804036151494543007F41410002040810200041417F0004020102044040404040"
            + "000102040020545454787F484444383844444420384444487F3854545418087E090102081454543C7F0804047800447D40002040443D00007F10284400417F40007C041804787C080404783844444438"
            + "7C14141408081414187C7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C44281028440C5050503C4464544C44000836410000007F000000413608000804081008";

    /**
     * Black text on white, at the double scale html2canvas is asked for (384 px wide): the 5x7 font
     * in dots of 4x4 pixels, 24 pixels a character, 48 a line; other characters as a filled box.
     * Written pixel by pixel, so the picture is real in any graphics mode.
     */
    public static byte[] render(String text) {
        String[] lines = text.isEmpty() ? new String[]{" "} : text.split("\n");
        Bitmap bitmap = Bitmap.createBitmap(768, 48 * lines.length + 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        int[] dot = new int[16];
        Arrays.fill(dot, Color.BLACK);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            for (int c = 0; c < line.length() && 24 * c + 28 <= 768; c++) {
                int glyph = line.charAt(c) - 32;
                for (int col = 0; col < 5; col++) {
                    int bits = glyph >= 0 && glyph < 95 ? Integer.parseInt(FONT.substring(10 * glyph + 2 * col, 10 * glyph + 2 * col + 2), 16) : 0x7F;
                    for (int row = 0; row < 7; row++) {
                        if ((bits >> row & 1) != 0) {
                            bitmap.setPixels(dot, 0, 4, 8 + 24 * c + 4 * col, 48 * i + 20 + 4 * row, 4, 4);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
