/*
 * Label printing options; numeric-looking values such as speed are strings.
 */
package pro.renbevia.model.requestDataObjects.dataObjects;

public class LabelParams {
    public String direction;
    public String speed;
    public String density;
    public String gapMM;
    public String codepage;
}
