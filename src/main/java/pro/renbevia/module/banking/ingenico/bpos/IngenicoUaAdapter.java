/*
 * Bridges card-payment requests to an Ingenico terminal through an SDK wrapper and a command
 * object. The constructor picks network mode when both ip and port are configured, otherwise local
 * mode. init starts the local terminal services only in local mode. release tears those services
 * down. processJson parses a request and dispatches it to purchase, refund or shift close, so it
 * relies on the constructor having built bPosCommands.
 */
package pro.renbevia.module.banking.ingenico.bpos;

import android.app.Activity;

import com.google.gson.Gson;

import java.util.List;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.Ingenico;

public class IngenicoUaAdapter {
    private IngenicoSdk ingenicoSdk;
    private BPosCommands bPosCommands;
    private InitComponents.IngenicoUa ingenicoUa;
    private static final String TAG = "IngenicoAdapter";
    private Activity activity;
    private Gson gson;

    public IngenicoUaAdapter(Activity activity, WebViewSender webViewSender, InitComponents.IngenicoUa ingenicoUa) {
        this.activity = activity;
        gson = new Gson();
        this.ingenicoUa = ingenicoUa;

        // Network mode needs both ip and port. Otherwise BPosCommands is built without an address,
        // and both flags default to false when ingenicoUa is null.
        if (ingenicoUa != null && ingenicoUa.ip != null && ingenicoUa.port != null) {
            ingenicoSdk = new IngenicoSdk(activity);
            bPosCommands = new BPosCommands(webViewSender, ingenicoUa.ip, ingenicoUa.port, ingenicoUa.isPrivatBank, ingenicoUa.isNoPrinter);
        } else {
            ingenicoSdk = new IngenicoSdk(activity);
            bPosCommands = new BPosCommands(webViewSender, ingenicoUa != null ? ingenicoUa.isPrivatBank : false, ingenicoUa != null ? ingenicoUa.isNoPrinter : false);
        }
    }

    public void init() {
        // Local terminal services are started unless both ip and port are configured
        if (ingenicoSdk != null && (ingenicoUa == null || ingenicoUa.ip == null || ingenicoUa.port == null)) {
            ingenicoSdk.refreshTerminalsList(TAG);
            ingenicoSdk.startPclService();
            ingenicoSdk.initService();
            ingenicoSdk.initStateReceiver();
            // Setting the flag to 1 records that init started the PCL service, which release
            // checks before stopping it.
            ingenicoSdk.mReleaseService = 1;
            if (ingenicoSdk.isCompanionConnected())
                ingenicoSdk.getTermInfo();
        }
    }

    public void release() {
        if (ingenicoSdk != null) {
            ingenicoSdk.releaseService();
            // The PCL service is stopped only if init ran in local mode and set the flag.
            if (ingenicoSdk.mReleaseService == 1) {
                ingenicoSdk.stopPclService();
            }
            if (ingenicoSdk.mUsbReceiver != null) {
                activity.unregisterReceiver(ingenicoSdk.mUsbReceiver);
            }
            ingenicoSdk.releaseStateReceiver();
        }
    }

    public void restart() {
        if (ingenicoSdk != null) {
            ingenicoSdk.restartPclService();
        }
    }

    /**
     * Returns null rather than an empty list when there is no SDK.
     */
    public List<String> refreshDeviceList() {
        if (ingenicoSdk != null) {
            return ingenicoSdk.refreshTerminalsList(TAG);
        } else {
            return null;
        }
    }

    public void setDevice(String device) {
        if (ingenicoSdk != null) {
            // The device name is mapped to its position in a freshly refreshed list, so "B" in
            // ["A","B"] selects index 1. Names not in the list are ignored.
            List<String> list = ingenicoSdk.refreshTerminalsList(TAG);
            if (list.contains(device)) {
                int index = list.indexOf(device);
                ingenicoSdk.setDevice(index);
            }
        }
    }

    public void processJson(String json) {
        CardPaymentRequest cardPaymentRequest = gson.fromJson(json, CardPaymentRequest.class);
        Ingenico ingenico = cardPaymentRequest.ingenico;
        // Unrecognized commands do nothing. A null command throws from the string switch.
        switch (ingenico.command) {
            case "cardPayment":
                bPosCommands.purchase(cardPaymentRequest);
                break;
            case "cardRefund":
                bPosCommands.refund(ingenico.refundData);
                break;
            case "closeShift":
                bPosCommands.closeShift(ingenico);
                break;
        }
    }
}
