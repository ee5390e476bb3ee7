/*
 * Holds a single merchId string, kept as text, not a number.
 */
package pro.renbevia.model.requestDataObjects.dataObjects.bankingParams;

public class JsonBased {
    public String merchId;
}
