/*
 * Holds a single code string of HTML markup for printing.
 */
package pro.renbevia.model.requestDataObjects.printer;

public class Html {
    public String code;
}
