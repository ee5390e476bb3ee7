/*
 * Renders an HTML fragment in a supplied WebView and, with no script involved, takes the view's
 * drawing cache as a bitmap once the page finishes loading. The bitmap goes to the ICapture set by
 * registerCallBack, together with the caller's target and targetType. Only the bitmap field of the
 * result is filled, not Base64.
 */
package pro.renbevia.module.imageCapture;

import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.model.HtmlImageData;

public class HtmlToImage2 {
    static Logger log = LoggerFactory.getLogger(HtmlToImage2.class);


    private WebView webView;
    private static String TAG = "HtmlToImage";
    private static String header = "<!DOCTYPE html><html><head><meta http-equiv='content-type' content='text/html; charset=utf-8' /><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=no'></head><body>";
    private static String footer = "</body></html>";

    public void registerCallBack(ICapture iCapture) {
        this.iCapture = iCapture;
    }

    private ICapture iCapture;

    public HtmlToImage2(WebView webView) {
        this.webView = webView;
    }

    public void saveHtmlImage(final String content, final Object target, final String targetType) {

        // Empty or null content reports null at once, on the calling thread, without touching the
        // WebView.
        if (content == null || content.equals("")) {
            iCapture.callingBack(null, target, targetType);
            return;
        }
        final String html = header +
                content +
                footer;
        webView.post(new Runnable() {
            @Override
            public void run() {

                try {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);

                    // Each call replaces the WebView's client, so the onPageFinished handler from
                    // the most recent call is the one that fires.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            log.error(errorCode + " " + description);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // The capture is whatever the WebView has drawn when loading finishes,
                            // at the size of the view itself.
                            view.setDrawingCacheEnabled(true);
                            Bitmap bitmap = view.getDrawingCache();
                            HtmlImageData hb = new HtmlImageData();
                            hb.setBitmap(bitmap);

                            iCapture.callingBack(hb, target, targetType);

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
}
