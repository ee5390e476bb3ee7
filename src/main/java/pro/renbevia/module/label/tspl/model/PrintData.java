/*
 * Holds a copy count and html as text, plus an array of Strings entries.
 */
package pro.renbevia.module.label.tspl.model;

public class PrintData {

    public String copiesCount;
    public String html;
    public Strings[] strings;
}
