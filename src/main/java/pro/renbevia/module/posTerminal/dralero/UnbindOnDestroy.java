/*
 * Ties one service binding to one activity's lifetime: register() installs an application-wide
 * lifecycle listener that waits for that activity's destroy event, then removes itself and unbinds
 * the connection. Other activities and other lifecycle events are ignored.
 */
package pro.renbevia.module.posTerminal.dralero;

import android.app.Activity;
import android.app.Application;
import android.content.ServiceConnection;
import android.os.Bundle;

/**
 * Releases a service binding when the activity that made it is destroyed, so neither the
 * connection nor the activity leaks.
 */
class UnbindOnDestroy implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private final ServiceConnection conn;

    private UnbindOnDestroy(Activity activity, ServiceConnection conn) {
        this.activity = activity;
        this.conn = conn;
    }

    /**
     * Each call adds its own listener, and the activity stays strongly held until its destroy
     * event arrives.
     */
    static void register(Activity activity, ServiceConnection conn) {
        activity.getApplication().registerActivityLifecycleCallbacks(new UnbindOnDestroy(activity, conn));
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Identity check, because the callbacks fire for every activity of the application.
        if (destroyed == activity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            activity.unbindService(conn);
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
