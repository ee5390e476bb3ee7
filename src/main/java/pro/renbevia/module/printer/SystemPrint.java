/*
 * Prints an already rendered receipt bitmap through the Android system print framework, using
 * AndroidX PrintHelper, which hands the job to the system print UI.
 */
package pro.renbevia.module.printer;

import android.app.Activity;

import androidx.print.PrintHelper;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.escpos.IPrinters;

public class SystemPrint implements IPrinters {

    private Activity activity;

    public SystemPrint(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void printText(Request request) {

    }

    @Override
    public void printImage(Request request, HtmlImageData htmlImageData) {

        PrintHelper photoPrinter = new PrintHelper(activity);
        // SCALE_MODE_FIT shrinks or enlarges the whole bitmap to fit within the page while keeping
        // its aspect ratio, so nothing is cropped.
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        // The first argument is the job name shown in the print queue.
        photoPrinter.printBitmap(
                "Renbevia android print",
                htmlImageData.getBitmap()
        );
    }
}
