/*
 * Picks one transport for the card terminal from the configured type, "ip" or "usb", and forwards
 * each request and the teardown to it. The constructor builds at most one delegate, and
 * processJson and destroy switch on the same type string, so they reach the delegate that was
 * built. With a null config, or a type matching neither case, no delegate exists and both calls do
 * nothing.
 */
package pro.renbevia.module.banking.ingenico.bposlight;

import android.app.Activity;

import com.google.gson.Gson;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;

public class IngenicoAdapter {
    private static Gson gson = new Gson();
    private WebViewSender webViewSender = null;
    private InitComponents.Ingenico ingenico = null;
    private IngenicoTcpIpAdapter ingenicoTcpIpAdapter = null;
    private IngenicoUsbAdapter ingenicoUsbAdapter = null;

    public IngenicoAdapter(Activity activity, final WebViewSender webViewSender, InitComponents.Ingenico ingenico) {
        this.webViewSender = webViewSender;
        this.ingenico = ingenico;
        if (ingenico != null) {
            // Matching is an exact, case-sensitive string compare, and a switch on a null type
            // string throws NullPointerException.
            switch (ingenico.type) {
                case "ip":
                    ingenicoTcpIpAdapter = new IngenicoTcpIpAdapter(webViewSender, ingenico);
                    break;
                case "usb":
                    ingenicoUsbAdapter = new IngenicoUsbAdapter(activity, webViewSender, ingenico);
                    break;
            }
        }
    }

    public void processJson(String json) {
        if (ingenico != null) {
            switch (ingenico.type) {
                case "ip":
                    ingenicoTcpIpAdapter.processJson(json);
                    break;
                case "usb":
                    ingenicoUsbAdapter.processJson(json);
                    break;
            }
        }
    }

    public void destroy() {
        if (ingenico != null) {
            switch (ingenico.type) {
                case "ip":
                    ingenicoTcpIpAdapter.destroy();
                    break;
                case "usb":
                    ingenicoUsbAdapter.destroy();
                    break;
            }
        }
    }
}
