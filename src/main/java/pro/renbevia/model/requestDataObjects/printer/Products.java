/*
 * Product entry with the same field names as printer CheckStrings, so the two map field by field
 * by name. Every value is a String, including quantities, prices, dates and status flags, so
 * numeric and boolean data arrive as text and need parsing. A missing value stays null, as there
 * are no defaults or accessors.
 */
package pro.renbevia.model.requestDataObjects.printer;

public class Products {
    public String trigger;
    public String type;
    public String logotype;
    public String name;
    public String kolvo;
    public String quantity;
    public String cenaout;
    public String id;
    public String parrent;
    public String cenamin;
    public String warranty;
    public String cenaopt;
    public String question_cenaout;
    public String question_kolvo;
    public String tovarid;
    public String status;
    public String ves;
    public String comments;
    public String cenain;
    public String vesovoi;
    public String tosale;
    public String minkolvo;
    public String razdel;
    public String user;
    public String article;
    public String date;
    public String size;
    public String color;
    public String sort;
    public String rezerv;
    public String quantityname;
    public String provider;
    public String category;
    public String kurs;
    public String ceh;
    public String sklad;
    public String catalogid;
    public String active;
    public String btn_minus;
    public String line_30;
    public String btn_plus;
    public String divlogo;
    public String divnologo;
}
