/*
 * Prints a label request either from a captured image or from its text and barcode entries.
 */
package pro.renbevia.module.label;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.module.label.tspl.model.Request;

public interface ILabels {
    void printImage(Request request, HtmlImageData hid);
    void printText(Request request);
}
