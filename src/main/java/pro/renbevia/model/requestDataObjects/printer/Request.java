package pro.renbevia.model.requestDataObjects.printer;

/**
 * Each part is a plain public field that reads null until assigned.
 */
public class Request {
    public Printer printer;
    public Strings[] strings;
    public CheckStrings[] checkStrings;
    public Info info;
    public Lang lang;
    public Html html;

    // То же что и strings, но в другом типе данных
    public String base64;
}
