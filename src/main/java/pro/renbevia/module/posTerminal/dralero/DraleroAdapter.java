/*
 * Construction starts the bind; the manager arrives later through conn's callbacks and is cleared
 * again when the service disconnects.
 */
package pro.renbevia.module.posTerminal.dralero;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dralero.smartpos.aidl.sys.AidlDeviceManager;

/**
 * Same binding as Dralero, but the manager belongs to this instance and is private.
 */
public class DraleroAdapter {
    private Activity activity;
    /**
     * Stays null until onServiceConnected runs, which happens asynchronously after bindService
     * returns; separate instances never share it.
     */
    private AidlDeviceManager manager = null;

    public DraleroAdapter(Activity activity) {
        this.activity = activity;
        bindService();
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            manager = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            manager = AidlDeviceManager.Stub.asInterface(service);
        }
    };

    /**
     * Field initializers run before the constructor body, so conn is set when this is called; the
     * activity and the connection are then passed to UnbindOnDestroy.register.
     */
    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.dralero.smartposservice");
        intent.setAction("com.dralero.smartpos.service.MANAGER_SERVICE");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        UnbindOnDestroy.register(activity, conn);
    }

}
