/*
 * Holds a single printMode string with no default value.
 */
package pro.renbevia.model.requestDataObjects.dataObjects;

public class PrintParams {
    public String printMode;
}
