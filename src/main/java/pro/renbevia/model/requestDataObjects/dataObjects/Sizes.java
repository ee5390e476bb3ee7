/*
 * Label dimensions as strings, so callers must parse them into numbers themselves.
 */
package pro.renbevia.model.requestDataObjects.dataObjects;

public class Sizes {
    public String labelWidthMM;
    public String dpi;
    public String labelWidthPX;
    public String labelHeightMM;
    public String labelHeightPX;
}
