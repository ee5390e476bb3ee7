/*
 * Holds a barcode type and barcode value in private fields.
 */
package pro.renbevia.model.requestDataObjects.printer;

public class BarCodeFooter {
    private String barcodeType;
    private String barcode;
}
