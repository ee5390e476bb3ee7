/*
 * Hands print jobs to a separate print service app through an explicit service Intent. Images are
 * sent as the Base64 string from HtmlImageData, and text requests as Gson JSON of the whole
 * Request. Both use the same action and the same extra key, so the payload alone distinguishes the
 * two kinds of job.
 */
package pro.renbevia.module.posTerminal.x990;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.escpos.IPrinters;

public class X990PosPrinter implements IPrinters {

    private Activity activity;
    private Intent intent;
    private Gson gson = new Gson();

    private static final String PACKAGE = "pro.renbevia.x990printservice";
    private static final String ACTION_PRINT_JSON = "pro.renbevia.x990printservice.action.PRINT";
    private static final String EXTRA_JSON = "pro.renbevia.x990printservice.extra.PRINT_JSON";

    public X990PosPrinter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void printImage(Request request, HtmlImageData htmlImageData) {

        intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_PRINT_JSON);
        intent.putExtra(EXTRA_JSON, htmlImageData.getBase64());

        // startForegroundService is required from API 26 to start another app's service from the
        // background; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        }else {
            activity.startService(intent);
        }
    }

    @Override
    public void printText(Request request) {

        intent = new Intent();
        intent.setPackage(PACKAGE);
        intent.setAction(ACTION_PRINT_JSON);
        // The entire Request is serialized, so every field Gson can reach ends up in the extra.
        intent.putExtra(EXTRA_JSON, this.gson.toJson(request));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        }else {
            activity.startService(intent);
        }
    }
}
