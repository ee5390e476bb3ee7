/*
 * Order summary values for the receipt. Every field is a String, including amounts, date and time,
 * so formatting and parsing are left to the consumer.
 */
package pro.renbevia.model.requestDataObjects.printer;

public class Info {
    public String user;
    public String client;
    public String discount;
    public String desktop;
    public String sdacha;
    public String coupon;
    public String cash;
    public String visa;
    public String allcena;
    public String summ;
    public String cashdiscount;
    public String discounttitle;
    public String sklad;
    public String smena;
    public String userbase;
    public String date;
    public String id;
    public String nall;
    public String day;
    public String time;
}
