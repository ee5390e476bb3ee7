/*
 * Host action ["@wifi"] or ["@wifi", false]: the device joins (or leaves) a Wi-Fi network. The
 * active network becomes Wi-Fi (or none) and Android sends its sticky CONNECTIVITY_ACTION broadcast,
 * which receivers registered later still get.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;

import org.robolectric.shadows.ShadowNetworkInfo;

public class Wifi {

    public static void run(Page page, JsonArray args) {
        boolean up = args.size() == 0 || args.get(0).getAsBoolean();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Context app = page.activity.getApplicationContext();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? wifi : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        app.sendStickyBroadcast(intent);
        page.idle();
    }
}
