/*
 * Sends TSPL print jobs to a USB label printer chosen by the request's connection parameters.
 * printImage turns a captured bitmap into one BITMAP command. printText walks the strings entries
 * in order and builds TEXT and BARCODE lines through one TSPLCommands instance, whose cursor sets
 * their vertical positions. Both send a single job ending in PRINT with the copy count. Both catch
 * any exception, log it and return without telling the caller, so one bad field means nothing is
 * printed.
 */
package pro.renbevia.module.label.tspl;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.module.escpos.usb.universal.USBAdapter2;
import pro.renbevia.module.label.ILabels;
import pro.renbevia.module.label.tspl.model.Font;
import pro.renbevia.module.label.tspl.model.Request;
import pro.renbevia.module.label.tspl.model.Strings;

public class TSPLUsbPrinter implements ILabels {

    Logger log = LoggerFactory.getLogger(TSPLUsbPrinter.class);

    private USBAdapter2 usb = null;

    public TSPLUsbPrinter(Context context) {
        usb = new USBAdapter2(context);
    }

    @Override
    public void printImage(Request request,HtmlImageData hid) {

        try {
            // The device must be chosen before send, because the one adapter is reused across
            // jobs.
            usb.setDevice(request.data.connectionParams.usb);
            // Integer.parseInt throws on a null or non-numeric size, which drops the job through
            // the catch below.
            int dpi = Integer.parseInt(request.data.sizes.dpi);
            int labelWidthPX = Integer.parseInt(request.data.sizes.labelWidthPX);
            int labelHeightPX = Integer.parseInt(request.data.sizes.labelHeightPX);

            double labelWidthMM = Double.parseDouble(request.data.sizes.labelWidthMM);
            double labelHeightMM = Double.parseDouble(request.data.sizes.labelHeightMM);
            // toInt falls back to -1 for missing or unparseable values, and the matching command
            // methods then emit nothing. Copies default to 1.
            int density = NumberUtils.toInt(request.data.labelParams.density, -1);
            String direction  = request.data.labelParams.direction != null ? request.data.labelParams.direction : "";
            int speed = NumberUtils.toInt(request.data.labelParams.speed, -1);
            // The gap is parsed as an int, so a value such as 2.5 also falls back to -1 and no GAP
            // line is sent.
            int gapMM = NumberUtils.toInt(request.data.labelParams.gapMM, -1);
            int copiesCount = NumberUtils.toInt(request.printData.copiesCount, 1);

            Bitmap bitmap = hid.getBitmap();
            TSPLCommands TSPLCommands = new TSPLCommands();

            // Sent in this order: SIZE, GAP, DENSITY, DIRECTION, SPEED, SHIFT, REFERENCE, CLS, the
            // BITMAP, then PRINT 1 with the copy count.
            String data = TSPLCommands.getMMSize(labelWidthMM, labelHeightMM) + TSPLCommands.getMMGap(gapMM) +
                    TSPLCommands.getDensity(density) + TSPLCommands.getDirection(direction) + TSPLCommands.getSpeed(speed) +
                    "SHIFT 0\r\n" + "REFERENCE 0,0\r\n" + "CLS\r\n" +                                                                // define an area where the label is placed and clear the print buffer
                    TSPLCommands.getBitmap(bitmap) + "PRINT 1," + copiesCount + "\r\n";

            // Must stay ISO-8859-1 to match getBitmap, or the bitmap bytes change.
            usb.send(data.getBytes("ISO-8859-1"));
        }
         catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return;
        }
    }

    @Override
    public void printText(Request request) {

        try {

            usb.setDevice(request.data.connectionParams.usb);
            double labelWidthMM = Double.parseDouble(request.data.sizes.labelWidthMM);
            double labelHeightMM = Double.parseDouble(request.data.sizes.labelHeightMM);
            int density = NumberUtils.toInt(request.data.labelParams.density, -1);
            String direction = request.data.labelParams.direction != null ? request.data.labelParams.direction : "";
            int speed = NumberUtils.toInt(request.data.labelParams.speed, -1);
            int gapMM = NumberUtils.toInt(request.data.labelParams.gapMM, -1);


            int dpi = Integer.parseInt(request.data.sizes.dpi);
            int labelWidthPX = Integer.parseInt(request.data.sizes.labelWidthPX);
            int labelHeightPX = Integer.parseInt(request.data.sizes.labelHeightPX);
            Strings[] strings = request.printData.strings;

            int copiesCount = NumberUtils.toInt(request.printData.copiesCount, 1);

            String data = "";
            TSPLCommands tsplcommands = new TSPLCommands();

            // The width must be set before any layout call, since centering, right alignment and
            // wrapping all use it.
            tsplcommands.setWidthPX(labelWidthPX);
            // Entries are laid out top to bottom in array order, because they share one cursor.
            for (int i = 0; i < strings.length; i++) {
                System.out.println(new Gson().toJson(strings));
                switch (strings[i].type) {
                    case "text":

                        Font font = new Font();
                        font.detectFont(Integer.parseInt(strings[i].fontSize_text));
                        // textLines_text is used when present. The value serves both as the row
                        // count and, as a string, as the line limit for wrapping.
                        String sampleTextLine = strings[i].textLines_text != null ? strings[i].textLines_text : strings[i].textLines;

                        // The label width goes into the startY slot, where geAllText uses it as
                        // the line width.
                        data = tsplcommands.geAllText(Integer.parseInt(sampleTextLine), strings[i], labelWidthPX,data,sampleTextLine, font);
                        break;
                    case "barcode":
                        String barcodeText = strings[i].value;
                        String barcodeType = strings[i].barcodeType;
                        int barcodeNarrow = Integer.parseInt(strings[i].width);
                        int barcodeHeight = Integer.parseInt(strings[i].barcodeHeight);

                        data = data + tsplcommands.getBARCODE(barcodeText, strings[i].align, barcodeType, barcodeHeight, barcodeNarrow);
                        break;
                    case "text_text":
                        // value2_text is used when non-empty, otherwise value2. It becomes the
                        // right-aligned text, and value1 the left one.
                        String value2_text = (strings[i].value2_text != null && !strings[i].value2_text.isEmpty()) ? strings[i].value2_text : strings[i].value2;
                        Font font_text = new Font().detectFont(Integer.parseInt(strings[i].fontSize_text));
                        data = data + tsplcommands.Text_Text(value2_text,strings[i].value1,font_text,Integer.parseInt(strings[i].x_multiplication),Integer.parseInt(strings[i].y_multiplication));
                        break;
                    // Entries of unknown type are skipped without output.
                    default:
                        break;

                }

            }
            String codepage = request.data.labelParams.codepage;

            // Unlike printImage, CODEPAGE and CLS come before SIZE here, and the text and barcode
            // lines follow REFERENCE.
            String str = "CODEPAGE " + codepage + "\r\n" + "CLS\r\n" + tsplcommands.getMMSize(labelWidthMM, labelHeightMM) + tsplcommands.getMMGap(gapMM) +
                    tsplcommands.getDensity(density) + tsplcommands.getDirection(direction) + tsplcommands.getSpeed(speed) + "SHIFT 0\r\n" + "REFERENCE 0,0\r\n" +
                    data + "PRINT 1," + copiesCount + "\r\n";
            // A codepage of 1251 gives the charset name cp1251. A name Java does not support
            // throws, and the catch drops the job.
            String codepageName = new String(
                    "cp" + codepage
            );
            usb.send(str.getBytes(codepageName));
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return;
        }

    }
}
