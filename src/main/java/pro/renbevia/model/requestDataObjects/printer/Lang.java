/*
 * Labels for receipt captions, all strings, with no defaults when left unset.
 */
package pro.renbevia.model.requestDataObjects.printer;

public class Lang {
    public String order;
    public String pcs;
    public String discountbig;
    public String totalbig;
    public String discount;
    public String polucheno;
    public String comments;
    public String desktop;
    public String cur;
    public String sdacha;
}
