/*
 * Holds a single merchId string, kept as text, not a number.
 */
package pro.renbevia.model.requestDataObjects.dataObjects.bankingParams;

public class Ingenico {
    public String merchId;
}
