/*
 * Printer contract: one method prints a text request, the other a request with HTML image data.
 */
package pro.renbevia.module.escpos;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.requestDataObjects.printer.Request;

public interface IPrinters {
    void printText(Request request);
    void printImage(Request request, HtmlImageData htmlImageData);
}
