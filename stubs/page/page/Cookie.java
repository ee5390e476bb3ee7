/*
 * Part of the page stand-in. Host action ["@cookie", "sid=demo"]: the shop's web app has signed in
 * and its server set that session cookie on the page; the WebView then loads a resource, and
 * MainActivity keeps the page's cookies as it does (the widgets send them to the statistics server).
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.gson.JsonArray;

import pro.renbevia.R;

public class Cookie {

    public static void run(Page page, JsonArray args) {
        WebView webView = page.activity.findViewById(R.id.webView);
        String url = webView.getUrl();
        CookieManager.getInstance().setCookie(url, args.get(0).getAsString());
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
        page.idle();
    }
}
