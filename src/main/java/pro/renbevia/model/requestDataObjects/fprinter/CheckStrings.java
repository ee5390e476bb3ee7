/*
 * Wraps a single Register line item, making it an element of the check array.
 */
package pro.renbevia.model.requestDataObjects.fprinter;

public class CheckStrings {
    public Register Register;
}
