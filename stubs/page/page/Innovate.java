/*
 * Host action ["@innovate"]: installs the Innovate register's service app (the stand-in
 * com.zensatec.spvva.appservk.KriptonRegister), so the app's bindService for it connects.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.zensatec.spvva.appservk.KriptonRegister;

import org.robolectric.RuntimeEnvironment;

public class Innovate {

    public static void run(Page page, JsonArray args) {
        install();
    }

    public static KriptonRegister install() {
        KriptonRegister register = new KriptonRegister();
        Intent intent = new Intent("com.zensatec.spvva.appservk.ServKLibr").setPackage("com.zensatec.spvva.appservk");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zensatec.spvva.appservk", "com.zensatec.spvva.appservk.ServKLibr"), register);
        return register;
    }
}
