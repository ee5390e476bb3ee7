/*
 * One entry of PrintData.strings, made only of public String fields; even widths, heights and
 * multipliers are stored as text, so readers must parse them and handle null.
 */
package pro.renbevia.module.label.tspl.model;

public class Strings {

    public String type;
    public String align;
    public String width;
    public String height;
    public String value;
    public String lineHeight;
    public String barcodeType;
    public String barcodeHeight;
    public String textLines;
    public String fontSize_text;
    public String textLines_text;
    public String value1;
    public String value2;
    public String value2_text;
    public String x_multiplication;
    public String y_multiplication;

}
