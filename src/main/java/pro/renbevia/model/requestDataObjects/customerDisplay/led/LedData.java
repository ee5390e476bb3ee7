/*
 * Holds led and cena strings plus a double summ, with no logic.
 */
package pro.renbevia.model.requestDataObjects.customerDisplay.led;

public class LedData {
    public String led;
    public String cena;
    public double summ;
}
