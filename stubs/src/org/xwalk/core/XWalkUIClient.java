/*
 * Stand-in for Crosswalk's XWalkUIClient (org.xwalk.core), not served by any registry: the file
 * chooser callback the app overrides; with no chooser it answers nothing chosen.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }
}
