/*
 * Binds to the device manager service when constructed and stores the connected manager in a
 * static field, so every instance shares it and other classes such as DraleroPrinter read it
 * directly.
 */
package pro.renbevia.module.posTerminal.dralero;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dralero.smartpos.aidl.sys.AidlDeviceManager;

public class Dralero {
    /**
     * Null until onServiceConnected runs, which happens asynchronously after binding, and null
     * again after a disconnect.
     */
    public static AidlDeviceManager manager;

    private Activity activity;

    public Dralero(Activity activity) {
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
     * conn is a field initializer, so it is already set when the constructor calls this method.
     */
    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.dralero.smartposservice");
        intent.setAction("com.dralero.smartpos.service.MANAGER_SERVICE");
        activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        UnbindOnDestroy.register(activity, conn);
    }

}
