/*
 * One slip line: a type, alignment, warp, text and optional QR value and type.
 */
package pro.renbevia.model.requestDataObjects.fprinter;

public class SlipCheck {
    public String type;
    public int alignment;
    public int warp;
    public String text;
    public String qrValue;
    public int qrType;
}
