/*
 * Stand-in for Crosswalk's XWalkCookieManager (org.xwalk.core), not served by any registry: it hands
 * on to Android's own CookieManager.
 */
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
