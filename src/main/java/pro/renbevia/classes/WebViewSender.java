package pro.renbevia.classes;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.XWalkView;

/**
 * Sends JavaScript to the page. Callers run on any thread, so every send hops to the UI thread.
 * After onDestroy() nothing more is sent.
 */
public class WebViewSender {

    private static final String JAVASCRIPT = "javascript:";

    Logger log = LoggerFactory.getLogger(WebViewSender.class);

    private final Gson gson = new Gson();
    private Activity activity;
    private WebView webView;
    private XWalkView xWalkView;

    public WebViewSender(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public WebViewSender(Activity activity, XWalkView xWalkView) {
        this.activity = activity;
        this.xWalkView = xWalkView;
    }

    /**
     * Runs a statement on the page; it may start with "javascript:" or not.
     */
    public void sendResult(String js) {
        final String code = js.startsWith(JAVASCRIPT) ? js.substring(JAVASCRIPT.length()) : js;
        final Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        log.debug(code);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(code, null);
                } else if (xWalkView != null) {
                    xWalkView.load(JAVASCRIPT + code, null);
                }
            }
        });
    }

    /**
     * Calls the page's function with the value as one JavaScript string.
     */
    public void sendResult(String function, String value) {
        sendResult(function + "(" + gson.toJson(value) + ")");
    }

    /**
     * Shows a text on the page: 3 as a message, 4 as an error.
     */
    public void sendMessage(int type, String text) {
        switch (type) {
            case 3:
                sendResult("app.main.message", text);
                break;
            case 4:
                sendResult("app.main.error", text);
                break;
        }
    }

    public Context getContext() {
        return activity;
    }

    public void onDestroy() {
        activity = null;
        webView = null;
        xWalkView = null;
    }
}
