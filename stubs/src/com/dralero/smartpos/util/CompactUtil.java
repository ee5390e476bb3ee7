/* Stand-in for com.dralero.smartpos.util.CompactUtil of the terminal's smart-POS SDK: not served by
   any registry. It reports the version of the installed smart-POS service (read from the package
   manager when a Context is given, "" when unknown); the service's transaction-data layout is not
   known here, so choseTransData() throws and the caller keeps its default. */
package com.dralero.smartpos.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CompactUtil {
    private static final String SERVICE_PACKAGE = "com.dralero.smartposservice";
    private static CompactUtil instance;
    private String versionName = "";

    public static synchronized CompactUtil instance(Context context) {
        if (instance == null) {
            instance = new CompactUtil();
        }
        if (context != null) {
            try {
                String name = context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionName;
                instance.versionName = name == null ? "" : name;
            } catch (PackageManager.NameNotFoundException e) {
                instance.versionName = "";
            }
        }
        return instance;
    }

    public String getVerionName() {
        return versionName;
    }

    public int choseTransData() {
        throw new UnsupportedOperationException("transaction data layout of the service is unknown");
    }
}
