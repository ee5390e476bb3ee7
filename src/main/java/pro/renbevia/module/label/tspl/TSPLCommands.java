/*
 * Builds TSPL printer commands as CR LF terminated strings, which a caller joins into one job. The
 * layout methods share a vertical cursor, pixelPosY, which starts at 10 and moves down after every
 * TEXT or BARCODE line, so the order of calls is the top-to-bottom order on the label. setWidthPX
 * must be called first, because alignment and wrapping use the label width in dots. Setting
 * methods such as getDensity and getSpeed return an empty string for out-of-range input, which
 * leaves that command out.
 */
package pro.renbevia.module.label.tspl;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pro.renbevia.module.label.tspl.model.Font;
import pro.renbevia.module.label.tspl.model.Strings;

public class TSPLCommands {
    private int widthPx;
    /**
     * Y position of the next text or barcode line. It is never reset, so one instance covers one
     * label.
     */
    private int pixelPosY = 10;

    public String getMMSize(double widthMM, double heightMM) {
        // Doubles print in Java's default form, so 58 and 40 give SIZE 58.0 mm, 40.0 mm.
        return "SIZE " + widthMM + " mm, " + heightMM + " mm\r\n";
    }



    public String getMMGap(double gapMM) {
        // A negative gap, such as the -1 used for a missing value, leaves the GAP line out.
        return (gapMM >= 0) ?  "GAP " + gapMM + " mm, 0 mm\r\n" : "";
    } 

    public void setWidthPX(int widthPx) {
        this.widthPx = widthPx;
    }

    /**
     * Width is given in bytes, rounded up to whole bytes, so 400 px gives 50. The raw bytes are
     * turned into characters with ISO-8859-1, and printImage encodes them with ISO-8859-1 again,
     * which keeps every byte. Changing either charset alone changes the bytes that are sent.
     */
    public String getBitmap(Bitmap bitmap)throws UnsupportedEncodingException {
        byte[] png = bitmapToByte(bitmap);
        int height = bitmap.getHeight();
        int bmpWidth = (bitmap.getWidth() + 7) / 8;

        return "BITMAP 0,0," + bmpWidth + "," + height + ",1," + new String(png,"ISO-8859-1") + "\r\n";
    }

    public String getDensity(int Density) {
        return (Density < 0 || Density > 15) ? "" : "DENSITY " + Density + "\r\n";
    }

    public String getBARCODE(String data, String align, String barcodeType, int barcodeHeight,int narrow) {
        int X = 0;
        // фиксированная ширина бар-кода
        int codw = 0;
        // Sixteen steps of 7 times narrow make codw 112 times narrow, for example 224 for narrow
        // 2. Only right alignment uses it.
        for (int i = 0; i < 16; i++) {
            codw = codw + (narrow * 7);
        }
        // ширина четкости строки -HRI
        int codeH = (narrow == 1) ? 0 : 1;
        // pixelPosY - это смещением от верха под текст
        String Y = String.valueOf(pixelPosY + 10);
        switch (align) {
            case "left":
                X = 0;
                break;
            case "center":
                // Centering uses a fixed fraction of the width, not the barcode size: with widthPx
                // 400, narrow 1 gives 133 and narrow 2 gives 100. Any other align value leaves X
                // at 0.
                X = (narrow == 1) ? widthPx / (narrow * 3) : widthPx / (narrow * 2);
                break;
            case "right":
                // With widthPx 400 and narrow 2, X is 400 - 224 = 176.
                X = widthPx - codw;
                break;
        }
        String Range = String.valueOf(narrow);
        String XY = X + "," + Y;
        int narrowBARCODE = 0;

        // The barcode is drawn 10 dots below the old cursor, and the cursor then moves down by the
        // barcode height plus 40.
        pixelPosY = pixelPosY + barcodeHeight + 40;
        // The data goes between quotes as given, without the quote escaping that TEXT lines get.
        return "BARCODE " + XY + ",\"" + barcodeType + "\"," + barcodeHeight + ", " + codeH + ", 0," + Range + ", " + narrowBARCODE + "," + "\"" + data + "\"" + "\r\n";
    }

    public String getDirection(String Direaction) {
        // получаем Direaction 0-down 1-up
        // 0,1 возможность вывода на другую сторону
        switch (Direaction){
            case "down" :
                return "DIRECTION 0,0\r\n";
            case "up" :
                return "DIRECTION 1,0\r\n";
            default:
                return "";

        }

    }

    public String getSpeed(int s) {
        // получаем скорость от 1 до 15
        return (s < 1 || s > 15) ? "" : "SPEED " + s + "\r\n";
    }


    /**
     * Locale.US fixes the decimal point, so parseDouble can read the formatted value. For example,
     * dpi 203 and px 400 give 50.049..., which rounds to 50.0.
     */
    private double pxToMM(int dpi, int px) {
        //конвектируем px с формулой mm = (px * 25.4) / dpi
        //это формулы дает значение в мм
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat f = new DecimalFormat("#0.0", otherSymbols);
        return Double.parseDouble(f.format(((px * 25.4) / dpi)));
    }



    /**
     * Packs 1 bit per pixel, most significant bit first, with a row stride of (width+7)/8 bytes. Only
     * the low (blue) byte of each pixel is tested, and values above 128 set the bit. For example,
     * x=10 sets 0x20 in byte 1 of its row. The array has one extra trailing zero byte.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int byteCount = (width + 7) / 8 * height;
        byte[] bitmapArray = new byte[byteCount + 1];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = (bitmap.getPixel(x, y) & 0x000000FF);
                if (grey > 128) {
                    int bytePosition = y * ((width + 7) / 8) + (x / 8);
                    int value = 128 >> (x % 8);
                    bitmapArray[bytePosition] |= value;
                }
            }
        }

        ByteBuffer bb = ByteBuffer.allocate(bitmapArray.length);
        bb.put(bitmapArray);

        return bb.array();
    }

    public String Text_Text(String text1 , String text2, Font font,int xMultiplication, int yMultiplication){
        int startY = pixelPosY;

        // text1 is right-aligned with a 20-dot margin: with widthPx 400, five characters,
        // pixelWidth 12 and xMultiplication 1, posX is 400 - 20 - 60 = 320.
        int posX = widthPx-20 - text1.length() * font.pixelWidth * xMultiplication;

        // Both texts share startY, and the cursor moves only once, by the font height times
        // yMultiplication plus 5.
        pixelPosY = pixelPosY + font.pixelHeight * yMultiplication +5 ;
        String Y = String.valueOf(startY);
        String XY1 = posX + "," + Y;
        String XY2 = 0 + "," + Y;
        String nFont = String.valueOf(font.numberFont);
        String Orientation = "1";

        // Each double quote in the text becomes \["] inside the quoted TEXT field.
        String str1 = "TEXT " + XY1 + ",\"" + nFont + "\"" + "," + Orientation + "," + xMultiplication + "," + yMultiplication + "," + "\"" + text1.replace("\"", "\\[\"]") + "\"" + "\r\n";
        String str2 =  "TEXT " + XY2 + ",\"" + nFont + "\"" + "," + Orientation + "," + xMultiplication + "," + yMultiplication + "," + "\"" + text2.replace("\"", "\\[\"]") + "\"" + "\r\n";

        return str2 + str1;


    }

    public String getTextForLine(String text, String align, Font font,int xMultiplication, int yMultiplication){
        // maxCharacters uses the unscaled font width.
        int maxCharacters = widthPx / font.pixelWidth;

        // Over-long text is cut only at whitespace in the four positions just before
        // maxCharacters. With maxCharacters 33, indexes 29 to 32 are checked, and if none of them
        // is whitespace the text is sent whole.
        if (text.length() > maxCharacters) {
            for (int i = 0; i < maxCharacters; i++) {
                if (i > (maxCharacters - 5) && Character.isWhitespace(text.charAt(i))) {
                    text = text.substring(0, i);
                    break;
                }
            }
        }

        int posY = pixelPosY;
        int posX = 0;
        String Orientation = "1";
        String nFont = String.valueOf(font.numberFont);

        switch (align) {
            case "left":
                posX = 0;
                break;
            case "center":

                // Centered text wider than the label is clamped to x 0: widthPx 400 and 40
                // characters of width 12 give 200 - 240, which becomes 0.
                posX = widthPx / 2 - ((text.length() * font.pixelWidth * xMultiplication) / 2);
                if (posX > 0)
                    posX = widthPx / 2 - ((text.length() * font.pixelWidth * xMultiplication) / 2);
                else
                    posX = 0;
                break;
            case "right":
                // Right alignment has no clamp, so text wider than the label gets a negative x.
                posX = widthPx - text.length() * font.pixelWidth * xMultiplication;
                break;
        }
        pixelPosY = pixelPosY + font.pixelHeight * yMultiplication + 5;
        String Y = String.valueOf(posY);
        String XY = posX + "," + Y;

        return  "TEXT " + XY + ",\"" + nFont + "\"" + "," + Orientation + "," + xMultiplication + "," + yMultiplication + "," + "\"" + text.replace("\"", "\\[\"]") + "\"" + "\r\n";
    }

    public String geAllText(int numOfRows, Strings str, int startY,String data,String textLines, Font font) {
        // startY carries the label width here, so String_del_count is how many characters fit on
        // one line. When wrapping is needed and more than one row is allowed, the work goes to
        // getTextForManyLine. Otherwise numOfRows lines are written: the first holds the text and
        // the rest a single space, so 3 rows of short text give the text plus two blank lines that
        // still move the cursor, and 0 rows write nothing.
        int String_del_count = (int) (startY / font.pixelWidth);
        String text = "";
        if (numOfRows > 1  && str.value.length() > String_del_count) {
            data = getTextForManyLine(str, startY,data,textLines, font);
        } else {

            while (numOfRows > 0) {
                if (text.equals("")) {
                    text = str.value;
                }


                int xMultiplication = Integer.parseInt(str.x_multiplication);
                int yMultiplication = Integer.parseInt(str.y_multiplication);



                data = data + getTextForLine(text, str.align, font, xMultiplication, yMultiplication) ;

                numOfRows--;
                text = " ";
            }
        }

        return data;
    }

    public String getTextForManyLine(Strings str, int startY,String data,String textLines, Font font) {
        // Each window is String_del_count characters, five fewer than fit the width; width 400
        // with pixelWidth 10 gives 35. Each line breaks at the last space in its window, and the
        // rest of that window is carried to the front of the next line. The loop runs while at
        // least one full width of estimated text remains and fewer than textLines lines are
        // written, so 80 characters give windows 0-35 and 35-70, and the tail after 70 comes after
        // the loop.
        int targetColCount = Integer.parseInt(textLines);
        int maxStringMM = 5;
        int String_del_count = (int) (startY / font.pixelWidth) - maxStringMM;
        int lineWidthMM = startY ;
        String text = str.value;
        String targetText = "";
        int textLengthMM = text.length() * font.pixelWidth;
        int from = 0;
        int to = String_del_count;

        int lineCount = 0;


        while (textLengthMM / lineWidthMM != 0 && lineCount != targetColCount) {

            int spaceIndex = text.substring(from, to).lastIndexOf(" ");
            int lastIndexOf = (spaceIndex < 0) ? to : spaceIndex + from;
            String updatedText = text.substring(from, lastIndexOf);

            String out = this.getText(targetText + updatedText, str.align, font, Integer.parseInt(str.x_multiplication),Integer.parseInt(str.y_multiplication)) ;
            data = data + out;

            targetText = text.substring(lastIndexOf, to);
            lineCount++;
            textLengthMM = textLengthMM - String_del_count * font.pixelWidth;


            from = from + String_del_count;
            to = to + String_del_count;

        }

        // The last line holds the carried text plus everything from the current window start. It
        // is skipped once textLines lines have been written.
        if (lineCount != targetColCount) {
            String out = this.getText(targetText + text.substring(from, text.length()), str.align, font, Integer.parseInt(str.x_multiplication),Integer.parseInt(str.y_multiplication)) ;
            data = data  + out  ;
        }




        return data;
    }

    public String getText(String text, String align, Font font,int xMultiplication, int yMultiplication){
        // Places text like getTextForLine but never truncates it. An unknown align puts the text
        // at y 0 and leaves the cursor where it is.
        int posX = 0;
        int posY = pixelPosY;
        String Orientation = "1";
        String nFont = String.valueOf(font.numberFont);

        switch (align) {
            case "left":
                posX = 0;
                pixelPosY = pixelPosY + font.pixelHeight * yMultiplication + 5;
                break;
            case "center":
                posX = widthPx / 2 -  (text.length() * font.pixelWidth * xMultiplication) / 2;
                if (posX > 0)
                    posX = widthPx / 2 -  (text.length() * font.pixelWidth * xMultiplication) / 2;
                else
                    posX = 0;
                pixelPosY = pixelPosY + font.pixelHeight * yMultiplication + 5;
                break;
            case "right":
                posX = widthPx - text.length() * font.pixelWidth * xMultiplication;
                pixelPosY = pixelPosY + font.pixelHeight * yMultiplication + 5;
                break;
            default:
                posY = 0;
                break;
        }
        String Y = String.valueOf(posY);
        String XY = posX + "," + Y;
        String out = "TEXT " + XY + ",\"" + nFont + "\"" + "," + Orientation + "," + xMultiplication + "," + yMultiplication + "," + "\"" + text.replace("\"", "\\[\"]") + "\"" + "\r\n";
        return out;
    }

}
