package pro.renbevia.module.skysocket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.MainActivity;
import pro.renbevia.classes.Connectivity;
import pro.renbevia.classes.InetAddressMananger;

public class SkySocketService extends Service {

    private SkySocketServer skySocketServer;
    private boolean wasConnected = false;
    private Context context;
    Logger log = LoggerFactory.getLogger(SkySocketService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log.debug("onCreate()");
        context = getApplicationContext();
        InetAddress inetAddress = InetAddressMananger.getInetAddress();

        if (inetAddress!=null && !Connectivity.isConnectedMobile(context)) {

            // The port comes from the system property renbevia.lan.port through
            // Integer.getInteger. It falls back to 3380 when the property is unset or not a
            // number.
            InetSocketAddress inetSockAddress = new InetSocketAddress(inetAddress.getHostAddress(), Integer.getInteger("renbevia.lan.port", 3380));
            skySocketServer = new SkySocketServer(context, inetSockAddress);
            skySocketServer.start();
            // Records that a server exists; onDestroy relies on this because skySocketServer stays
            // null when the address check fails.
            wasConnected = true;
            MainActivity.sendResult("app.main.local_ws.setip", "ws:/" + inetSockAddress.toString());
            log.debug(inetAddress.getHostAddress());
            log.debug(inetSockAddress.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log.debug("onDestroy()");
        try {
            // Guarded by wasConnected because no server was created when onCreate skipped startup.
            if (wasConnected)
                skySocketServer.stop();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
