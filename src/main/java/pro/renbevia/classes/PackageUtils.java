/*
 * Uses an Activity's PackageManager to tell whether a package name is installed.
 */
package pro.renbevia.classes;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PackageUtils {

    private final Activity activity;

    public PackageUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when an app with this package name is installed.
     */
    public boolean isPackageExisted(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
