/*
 * Groups per-terminal banking settings, each holding only a merchId string.
 */
package pro.renbevia.model.requestDataObjects.dataObjects;

import pro.renbevia.model.requestDataObjects.dataObjects.bankingParams.Ingenico;
import pro.renbevia.model.requestDataObjects.dataObjects.bankingParams.JsonBased;
import pro.renbevia.model.requestDataObjects.dataObjects.bankingParams.Verifone;

/**
 * Any of the three members may be null when not supplied; there are no defaults.
 */
public class BankingParams {
    public Verifone verifone;
    public Ingenico ingenico;
    public JsonBased jsonBased;
}
