/*
 * Renders an HTML fragment in a supplied WebView and turns it into a bitmap plus a Base64 PNG
 * string. saveHtmlImage wraps the fragment in a fixed page. The page's script runs html2canvas on
 * the element with id downimg and passes the PNG data URL to the bridge object registered as
 * Android. returnimage decodes that URL, halves the image, re-encodes it and hands the result to
 * the ICapture set through registerCallBack, which must be set before saveHtmlImage runs. The
 * target and targetType given to saveHtmlImage ride on the bridge object and come back unchanged
 * in the callback.
 */
package pro.renbevia.module.imageCapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.model.HtmlImageData;

public class HtmlToImage {
    static Logger log = LoggerFactory.getLogger(HtmlToImage.class);


    private WebView webView;
    private static String TAG = "HtmlToImage";
    private static String header = "<!DOCTYPE html><html><head><meta http-equiv='content-type' content='text/html; charset=utf-8' /><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=no'></head><body>";
    /**
     * The script waits for window.onload, captures only the element whose id is downimg at scale
     * 2, and calls Android.returnimage. On failure it only logs to the console, so no callback is
     * made.
     */
    private static String html2convas = "<script type='text/javascript' src='file:///android_asset/html2canvas_rc1.min.js'></script>" +
            "<script>window.onload = function() {\n" +
            "            html2canvas(document.getElementById('downimg'), {\n" +
            "                useCORS: true,\n" +
            "                scale: 2,\n" +
            "                letterRendering: true\n" +
            "            }).then(function(canvas) {\n" +
            "                Android.returnimage(canvas.toDataURL('image/png'))\n" +
            "            }).catch(function(err) {\n" +
            "                console.error(err);\n" +
            "            });\n" +
            "       };\n" +
            "   </script>";
    private static String footer = "</body></html>";

    public void registerCallBack(ICapture iCapture) {
        this.iCapture = iCapture;
    }

    private ICapture iCapture;

    public HtmlToImage(WebView webView) {
        this.webView = webView;
    }

    public void saveHtmlImage(final String content, final Object target, final String targetType) {
        // Empty or null content skips rendering and reports null at once, on the calling thread.
        if (content == null || content.equals("")) {
            iCapture.callingBack(null, target, targetType);
            return;
        }
        final String html = header +
                content +
                html2convas +
                footer;
        // Settings and loading run inside post, so they happen on the view's own thread whatever
        // thread saveHtmlImage was called from.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSInterface jsi = new JSInterface(target, targetType);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setTextZoom(100);

                    // The name Android must match the object the page script calls. Each call
                    // registers a new bridge that carries this call's target and type.
                    webView.addJavascriptInterface(jsi, "Android");
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            log.error(errorCode + " " + description);
                        }
                    });
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } catch (java.lang.OutOfMemoryError e) {
                    e.printStackTrace();
                    ToastCompat.makeText(webView.getContext(), R.string.out_of_memory, Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    private class JSInterface {
        private Object target;
        private String targetType;

        public JSInterface(Object target, String targetType) {
            this.target = target;
            this.targetType = targetType;
        }

        @JavascriptInterface
        public void returnimage(String dataUrl) {
            byte[] decodedBytes = Base64.decode(dataUrl.replace("data:image/png;base64,", ""), 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // Halving undoes the script's scale 2, so an 800 by 600 canvas becomes a 400 by 300
            // bitmap. The Base64 string below is made from this scaled bitmap, not from the
            // decoded one.
            Bitmap bitmapImage = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, 0);

            HtmlImageData hb = new HtmlImageData();
            hb.setBitmap(bitmapImage);
            hb.setBase64(encoded);

            iCapture.callingBack(hb, target, targetType);
        }

    }

}
