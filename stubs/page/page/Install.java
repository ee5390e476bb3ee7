/*
 * Host action ["@install", "package"]: an app with that package name (a payment driver app, the Atol
 * driver) is installed: Android's package manager knows it (getPackageInfo) and its launcher activity
 * package.MainActivity (getLaunchIntentForPackage). What the app then starts for it is shown; its
 * answers come with @result.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class Install {

    public static void run(Page page, JsonArray args) {
        PackageInfo info = new PackageInfo();
        info.packageName = args.get(0).getAsString();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
    }
}
