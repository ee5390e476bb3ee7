/*
 * Checks, byte for byte, the commands that the print encoders build. From EscposToByte it covers
 * ESC/POS text with alignment, font and charset, the GS v 0 raster and the QR command list. From
 * TSPLCommands it covers TSPL TEXT, BARCODE and BITMAP lines. It also covers HtmlToImage, which
 * wraps markup for a WebView with the html2canvas script and turns the PNG data URL handed back
 * through the "Android" JavaScript interface into a bitmap and Base64. Bitmaps are built in memory
 * with the helpers, and every expected result is spelled out literally.
 */
package pro.renbevia.module.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import pro.renbevia.model.HtmlImageData;
import pro.renbevia.module.imageCapture.HtmlToImage;
import pro.renbevia.module.label.tspl.TSPLCommands;
import pro.renbevia.module.label.tspl.model.Font;
import pro.renbevia.module.label.tspl.model.Strings;

/** The rules the print jobs rest on: ESC/POS text, raster and QR; TSPL text, barcode, bitmap; the render's decode-and-scale. */
@RunWith(RobolectricTestRunner.class)
public class PrintingRulesTest {

    /**
     * Narrows each int to a byte, so values above 0x7F such as 0x8F become the negative bytes a
     * byte[] really holds and can be written as unsigned hex in the assertions.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /**
     * Builds a white ARGB bitmap and then paints the dots listed in dark, taken three at a time as
     * x, y, colour; a length that is not a multiple of three runs past the end of the array.
     */
    static Bitmap bitmap(int width, int height, int... dark) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < dark.length; i += 3) bitmap.setPixel(dark[i], dark[i + 1], dark[i + 2]);
        return bitmap;
    }

    @Test
    public void escposTextCarriesAlignmentFontAndCharset() throws Exception {
        EscposToByte esc = new EscposToByte();

        // Centre gives ESC a 1 and font 2 gives ESC ! 0x10, followed by the cp866 bytes of the
        // text and a closing line feed.
        assertArrayEquals(bytes(0x1B, 0x61, 1, 0x1B, 0x21, 0x10, 0x8F, 0xE0, 0xA8, 0x0A), esc.textToByte("При", "center", 2, "cp866"));
        // The three-argument form is expected to give the UTF-8 bytes of the text (0xD0 0x9F);
        // right gives ESC a 2 and font 3 gives 0x30.
        assertArrayEquals(bytes(0x1B, 0x61, 2, 0x1B, 0x21, 0x30, 0xD0, 0x9F, 0x0A), esc.textToByte("П", "right", 3));
        // unknown position and font: no command, the text alone
        assertArrayEquals(bytes('a', 0x0A), esc.textToByte("a", "start", 0, "UTF-8"));
    }

    @Test
    public void escposRasterSetsABitForEachDarkDot() {
        // dark: (0,0) black, (9,0) 0x7F grey; light: (1,0) 0x80 grey, the rest white
        Bitmap b = bitmap(10, 2, 0, 0, Color.BLACK, 9, 0, 0xFF7F7F7F, 1, 0, 0xFF808080, 8, 1, Color.BLACK);

        // In the expected bytes, 10 dots round up to 2 bytes a row and height is 2. In row 0, dot
        // 0 sets 0x80 of byte 0 and dot 9 sets 0x40 of byte 1; in row 1, dot 8 sets 0x80 of byte
        // 1. So a grey of 0x7F prints and 0x80 does not.
        byte[] raster = new EscposToByte().bitmapToByte(b, false, false);

        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80, 0x40, 0x00, 0x80, 0x0A, 0, 0), raster);
        // With both flags set, the fourth header byte, the raster mode, is 3 instead of 0.
        assertEquals(3, new EscposToByte().bitmapToByte(b, true, true)[3]);
    }

    @Test
    public void escposRasterIsCutAt576Dots() {
        // Dot 575 is the last one kept and dot 599 is dropped, so the header gives 72 bytes a row
        // (576 / 8).
        byte[] raster = new EscposToByte().bitmapToByte(bitmap(600, 1, 599, 0, Color.BLACK, 575, 0, Color.BLACK), false, false);

        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 72, 0, 1, 0), Arrays.copyOf(raster, 8));
        // The header takes 8 bytes, and dot 575 is the low bit of row byte 71.
        assertEquals(0x01, raster[8 + 71]);
    }

    @Test
    public void escposQrIsModelSizeLevelDataAndPrint() {
        // Expected: a model command (fn 0x41), a module size (fn 0x43) where the size argument 20
        // comes out as 16, an error-correction level (fn 0x45) taken from the first argument, a
        // store command whose length byte is the data length plus 3 (2 + 3 = 5), and a print
        // command (fn 0x51).
        List<byte[]> qr = new EscposToByte().qrToByte2(49, "AB", 20);

        assertEquals(5, qr.size());
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0), qr.get(0));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 16), qr.get(1));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 49), qr.get(2));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'A', 'B'), qr.get(3));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30), qr.get(4));
    }

    /**
     * Builds a text element with both multipliers at 1, so the character width alone decides how
     * the text wraps.
     */
    static Strings text(String value, String align, String font, String lines) {
        Strings s = new Strings();
        s.type = "text";
        s.value = value;
        s.align = align;
        s.fontSize_text = font;
        s.textLines = lines;
        s.x_multiplication = "1";
        s.y_multiplication = "1";
        return s;
    }

    @Test
    public void tsplTextLinesAreAddedOnceEach() {
        TSPLCommands tspl = new TSPLCommands();
        tspl.setWidthPX(200);
        Font font = new Font().detectFont(8);

        // The label string passed in is extended, not replaced, so the second call keeps the CLS
        // and the first line. Right alignment puts "Hi" at x 172, which is 200 - 2 × 14.
        String label = tspl.geAllText(1, text("Hi", "right", "8", "1"), 200, "CLS\r\n", "1", font);
        label = tspl.geAllText(2, text("one two three four five", "left", "8", "2"), 200, label, "2", font);

        // Lines sit 30 dots apart. With two lines allowed, the last line takes all the remaining
        // words and keeps the space before them.
        assertEquals("CLS\r\nTEXT 172,10,\"8\",1,1,1,\"Hi\"\r\n"
                + "TEXT 0,40,\"8\",1,1,1,\"one two\"\r\n"
                + "TEXT 0,70,\"8\",1,1,1,\" three four five\"\r\n", label);
    }

    @Test
    public void tsplWordLongerThanALineIsCutAtTheLineWidth() {
        TSPLCommands tspl = new TSPLCommands();
        tspl.setWidthPX(200);
        Font font = new Font().detectFont(8);

        // The three lines hold 9 + 9 + 8 = 26 letters, the whole input once.
        String label = tspl.geAllText(3, text("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "left", "8", "3"), 200, "", "3", font);

        // 14 px a character: at most 9 to a line of 200 px, none lost or repeated
        assertEquals("TEXT 0,10,\"8\",1,1,1,\"ABCDEFGHI\"\r\n"
                + "TEXT 0,40,\"8\",1,1,1,\"JKLMNOPQR\"\r\n"
                + "TEXT 0,70,\"8\",1,1,1,\"STUVWXYZ\"\r\n", label);
    }

    @Test
    public void tsplBarcodeSitsBelowTheCursorAndMovesIt() {
        TSPLCommands tspl = new TSPLCommands();
        tspl.setWidthPX(464);

        // After a barcode 50 dots high starting at y 20, the next one starts at y 110; the
        // human-readable flag is 1 for the 128 code and 0 for EAN13.
        assertEquals("BARCODE 240,20,\"128\",50, 1, 0,2, 0,\"123\"\r\n", tspl.getBARCODE("123", "right", "128", 50, 2));
        assertEquals("BARCODE 154,110,\"EAN13\",60, 0, 0,1, 0,\"4820000000001\"\r\n",
                tspl.getBARCODE("4820000000001", "center", "EAN13", 60, 1));
    }

    @Test
    public void tsplBitmapSetsABitForEachLightDot() throws Exception {
        // the third byte is light at 16, 19 and 20: 0x98, a byte cp1251 has no character for
        Bitmap b = bitmap(24, 1, 0, 0, Color.BLACK, 8, 0, 0xFF808080, 9, 0, 0xFF818181,
                17, 0, Color.BLACK, 18, 0, Color.BLACK, 21, 0, Color.BLACK, 22, 0, Color.BLACK, 23, 0, Color.BLACK);

        // Unlike the ESC/POS raster, a bit is set for a light dot here, and the grey cut-off
        // differs by one: 0x80 counts as dark and 0x81 as light. In the expected bytes, bytes 0
        // and 1 are 0x7F because of the dark dots 0 and 8, and byte 2 is 1001 1000 = 0x98.
        String command = new TSPLCommands().getBitmap(b);

        assertEquals("BITMAP 0,0,3,1,1,", command.substring(0, 17));
        // ISO-8859-1 maps each char back to exactly one byte, so the binary payload can be
        // compared as bytes.
        assertArrayEquals(bytes(0x7F, 0x7F, 0x98, 0, '\r', '\n'), command.substring(17).getBytes("ISO-8859-1"));
    }

    @Test
    public void renderIsDecodedAndScaledBackToCssPixels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        HtmlToImage htmlToImage = new HtmlToImage(webView);
        // The lambda cannot assign locals, so the callback's three values are stored in this
        // array.
        Object[] got = new Object[3];
        htmlToImage.registerCallBack((data, target, type) -> {
            got[0] = data;
            got[1] = target;
            got[2] = type;
        });
        Object request = new Object();

        // Empty markup is answered straight away, with no looper step, by null data and the same
        // target object.
        htmlToImage.saveHtmlImage("", request, "label");
        assertNull(got[0]);
        assertSame(request, got[1]);

        htmlToImage.saveHtmlImage("<div id='downimg'>x</div>", request, "printer");
        // The queued main-looper work is run before the loaded page is read.
        shadowOf(Looper.getMainLooper()).idle();
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body><div id='downimg'>x</div><script type='text/javascript' src='file:///android_asset/html2canvas_rc1.min.js'>"));

        // html2canvas draws at scale 2: 4x2 canvas, left half black
        Bitmap canvas = bitmap(4, 2, 0, 0, Color.BLACK, 1, 0, Color.BLACK, 0, 1, Color.BLACK, 1, 1, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        canvas.compress(Bitmap.CompressFormat.PNG, 100, png);
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        Method returnimage = android.getClass().getMethod("returnimage", String.class);
        // Lets the reflective call through even if the interface object's class is not public.
        returnimage.setAccessible(true);
        returnimage.invoke(android, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

        HtmlImageData data = (HtmlImageData) got[0];
        assertEquals("printer", got[2]);
        // The 4×2 canvas comes back at 2×1, and the pixel at (1,0) is the white right half.
        assertEquals(2, data.getBitmap().getWidth());
        assertEquals(1, data.getBitmap().getHeight());
        assertEquals(Color.BLACK, data.getBitmap().getPixel(0, 0));
        assertEquals(Color.WHITE, data.getBitmap().getPixel(1, 0));
        // The Base64 copy decodes to the same 2-dot width, so it carries the scaled image.
        byte[] again = Base64.decode(data.getBase64(), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(again, 0, again.length);
        assertEquals(2, decoded.getWidth());
        assertEquals(Color.WHITE, decoded.getPixel(1, 0));
    }
}
