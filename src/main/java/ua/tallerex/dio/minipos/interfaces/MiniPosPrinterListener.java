/*
 * Receives print progress: start, finish and textual state changes.
 */
package ua.tallerex.dio.minipos.interfaces;

public interface MiniPosPrinterListener {

    void onPrintStart();

    void onPrintFinish();

    void onPrintStateChanged(String state);
}
