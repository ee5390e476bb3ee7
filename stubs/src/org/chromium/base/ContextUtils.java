/* Stand-in for org.chromium.base.ContextUtils of the Crosswalk/Chromium runtime: not served by any
   registry. It answers with the running application, as the runtime's own holder would. */
package org.chromium.base;

import android.app.ActivityThread;
import android.content.Context;

public class ContextUtils {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
