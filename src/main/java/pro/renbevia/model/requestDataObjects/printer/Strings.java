package pro.renbevia.model.requestDataObjects.printer;

/**
 * Text lines use value, while RJET data uses byteValue. font and size are ints that read 0 when
 * unset.
 */
public class Strings {
    //текстовые данные
    public String type;                 //содержание пакета данных: LOGO, COM, COM_JP, COM_KZ, TEXT, BAR, TEXT
    public String value;                //исходный текст для печати
    public String position;             //позиция строки = center, left, right, start, end
    public int font;                    //номер шрифта, для XON/XOFF принтеров

    //общее для всех
    public int size;                    //размер текста

    //RJET
    public byte[] byteValue;              //данные в виде бинарного потока байт
}
