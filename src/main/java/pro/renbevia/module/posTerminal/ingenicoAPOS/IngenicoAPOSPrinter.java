/*
 * Sends image print jobs to a separate driver app by starting its service with an explicit package
 * and action. The receipt travels as the Base64 string from HtmlImageData in a single extra. init
 * starts the same service with no extra.
 */
package pro.renbevia.module.posTerminal.ingenicoAPOS;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.escpos.IPrinters;

public class IngenicoAPOSPrinter implements IPrinters {

    private Activity activity;
    /**
     * Replaced by a fresh Intent on each call, so it only ever holds the most recently sent
     * request.
     */
    private Intent intent;

    private static final String PACKAGE = "pro.renbevia.ingenicoapos";
    private static final String ACTION_PRINT_JSON = "pro.renbevia.ingenico_apos_driver.action.PRINT";
    private static final String EXTRA_JSON = "pro.renbevia.ingenico_apos_driver.extra.PRINT_JSON";

    public IngenicoAPOSPrinter(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_PRINT_JSON);

        // From API 26 (Android 8.0) background service starts are restricted, so
        // startForegroundService is used there and startService on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        }else {
            activity.startService(intent);
        }
    }

    @Override
    public void printText(Request request) {

    }

    @Override
    public void printImage(Request request, HtmlImageData htmlImageData) {

        intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_PRINT_JSON);
        intent.putExtra(EXTRA_JSON, htmlImageData.getBase64());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        }else {
            activity.startService(intent);
        }
    }
}
