package pro.renbevia.model.requestDataObjects.printer;

/**
 * Every field is a String, even numeric ones such as feed, buffer and amount, and nothing here
 * parses them.
 */
public class Printer {
    //Выбор принтера:
    public String id;                   //идентификатор в базе
    /**
     * Free text; the listed types are not checked in this class.
     */
    public String type;                 //тип подключения: serial, RJET, system, system,Zadney,ethernet
    public String model;                //модель принтера: SAMSUNG SRP270...
    /**
     * Text here, unlike the int size in Strings.
     */
    public String size;                 //режим печати: pdf 70м, pdf 80мм
    public String ip;                   //IP Адрес
    public String mode;
    public String pass;                 //стандартный, или спец пароль: OPER, ADM - VERIFONE, E - MINI-FP
    public String os;                   //параметры печатающей ОС
    public String terminal;             //код пинпада
    public String connection;           //нужно для програм-платежных модулей 1 - на тугойкиоске, 2 - ethernet
    public String parallel;             //LPT4, LPT3, USB в паралель порту

    //Формат печати
    public String manufacturer;         //XPRINTER, GERMANIA, VERIFONE, PAYTEH
    public String user;                 //логин ф.принтера
    public String checks;               //печатать чеков: verifone
    public String mac;                  //mac адрес rjet принтера
    public String opday;                //печатать отчет за смену?
    public String name;                 //название принтера из ОС
    /**
     * Charset name; PrintBundle falls back to Cp1251 when none is set on it.
     */
    public String charset;              //кодировка текстового буфера: Cp1251, UTF-8
    public String ceh;                  //номер цеха, для разделения печати чеков для разных цехов
    public String printkey;             //код печати ф.принтера (powercash)
    public String sklad;                //склад
    public String header;               //шрифт верхнего колонтитула = желтая лента
    public String footer;               //шрифт нижнего колонтитула = красная лента
    public String logo;                 //логотип
    public String feed;                 //величина прохода бумаги относительно глав размера

    // PowerCash
    public String numberOp;        //НОМЕР ОПЕРАТОРА *
    public String rgid;            //РЕГИСТРАЦИОННЫЙ НОМЕР КАССОВОГО АППАРАТА (РНМ) *
    public String buffer;          //количество символов в текстовом буфере *
    /**
     * The checkStrings array below holds printer.CheckStrings, not fprinter.CheckStrings.
     */
    public String amount;          //сума корректировки *

    // Checks for Fiscal printers
    public CheckStrings[] checkStrings;

    // Cashback on Bank Terminal
    public String cashback;        //параметр наличие кешбека*
}
