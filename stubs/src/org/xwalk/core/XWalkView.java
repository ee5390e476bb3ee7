/*
 * Stand-in for Crosswalk's XWalkView (org.xwalk.core), a whole web engine that no registry serves any
 * more. The app uses it only below Android P; on SDK 35 it takes the plain WebView branch, but its
 * classes must still load. This view renders nothing: it keeps the URL it is given.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private String url;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, String content) {
        this.url = url;
    }

    public void reload(int mode) {
        load(url, null);
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void clearCache(boolean includeDiskFiles) {
    }
}
