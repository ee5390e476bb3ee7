/*
 * Host action ["@services"]: Android runs the services the app started since the last time (create,
 * then onStartCommand; only onStartCommand when already running) and destroys the ones it stopped,
 * and ActivityManager lists the running ones (getRunningServices).
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replays the starts Robolectric recorded since the last call, creating each component's service
 * once, destroys stopped ones and lists the rest in ActivityManager; a new Application resets this
 * state.
 */
public class Services {

    private static Application app;
    private static int seen;
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static void run(Page page, JsonArray args) throws Exception {
        Application now = (Application) page.activity.getApplicationContext();
        if (now != app) { // a new app process
            app = now;
            seen = 0;
            running.clear();
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; seen < started.size(); seen++) {
            Intent intent = started.get(seen);
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
                running.put(intent.getComponent(), service);
            }
            // Start ids count every start since the app began, not each service's own starts as in
            // Android.
            service.withIntent(intent).startCommand(0, seen + 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            info.started = true;
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        page.idle();
    }
}
