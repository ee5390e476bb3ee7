/*
 * Builds ESC/POS byte sequences for a receipt printer: fixed command arrays for init, font size,
 * alignment, cut and feed, plus encoders for text, monochrome raster images and QR codes. Each
 * method returns bytes that the caller writes to the printer; the text and QR methods prepend
 * their mode commands to the payload, and the image methods put a GS v 0 raster header before the
 * pixel data. No state is shared between calls apart from the static command constants.
 */
package pro.renbevia.module.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
  Класс перевода команд печати в набор байт
 */
public class EscposToByte {
    /**
     * ESC @ resets the printer to its default settings.
     */
    public static final byte[] init = {0x1b, 0x40};
    /**
     * ESC ! n selects print mode: 0x00 normal, 0x10 double height, 0x30 double height and width in
     * the next two arrays.
     */
    public static final byte[] cmdfont1 = {0x1b, 0x21, 0x00};
    public static final byte[] cmdfont2 = {0x1b, 0x21, 0x10};
    public static final byte[] cmdfont3 = {0x1b, 0x21, 0x30};
    /**
     * ESC a n sets justification: 2 right, 1 center, 0 left.
     */
    public static final byte[] cmdright = {0x1b, 0x61, 0x02};
    public static final byte[] cmdcenter = {0x1b, 0x61, 0x01};
    public static final byte[] cmdleft = {0x1b, 0x61, 0x00};
    /**
     * GS V 1 performs a partial cut.
     */
    public static final byte[] cmdcut = {0x1d, 0x56, 0x01};
    /**
     * Two line feeds, feeding the paper by two lines.
     */
    public static final byte[] cmdfeed = {0x0a, 0x0a};

    /* ----------------- Обработка картинок ---------------- */
    public byte[] bitmapToByte(Bitmap bitmap, boolean isDThreshold, boolean isRevert) {
        // Converts each pixel to one bit, set for dark pixels, and wraps the rows in a GS v 0
        // raster header with a trailing line feed.
        int width = bitmap.getWidth();
        int h = bitmap.getHeight();
        int w = width;
        // Width is capped at 576 dots; columns to the right of that are dropped, while every row
        // is kept.
        if (w > 576) {
            w = 576;
        }
        // Bytes per row, rounded up: the *8/8 cancels out, so a 100-pixel width gives (100+7)/8 =
        // 13 bytes.
        int wByte = (w + 7) / 8 * 8 / 8;

        int b = 8;
        byte[] data = new byte[wByte * h];

        // Header is GS v 0 m, then width in bytes and height in dots, each as low byte then high
        // byte; e.g. h = 300 gives 44 and 1.
        byte[] modeCmd = {0x1d, 0x76, 0x30, 0x00, (byte) (wByte % 256), (byte) (wByte / 256), (byte) (h % 256), (byte) (h / 256)};
        byte[] bits = new byte[data.length];

        // Both flags are OR-ed into the mode byte m, so both true gives m = 3.
        if (isDThreshold) {
            modeCmd[3] |= 0x01;
        }
        if (isRevert) {
            modeCmd[3] |= 0x02;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Uses only the low 8 bits of the packed colour int; a value under 128 marks the
                // pixel as black.
                int red = (bitmap.getPixel(x, y) & 0x000000ff) >> 0;
                if (red < 128) {
                    int tem = y * wByte + x / 8;
                    // Leftmost pixel takes the highest bit: x = 10 lands in byte y*wByte + 1 under
                    // mask 0x80 >> 2 = 0x20.
                    int temp = (0x80 >> x % b) | bits[tem];
                    bits[y * wByte + x / 8] = (byte) temp;
                }
            }
        }

        ByteBuffer bb = ByteBuffer.allocate(init.length + 8 + bits.length + 1);
        bb.put(modeCmd);
        bb.put(bits);
        // Line feed after the raster data.
        bb.put((byte) 0x0a);
        return bb.array();
    }

    /**
     * Returns init, the same raster header and then the source bitmap's own pixel buffer as copied
     * by copyPixelsToBuffer, so the payload holds the bitmap's stored bytes per pixel, not one bit
     * per pixel.
     */
    public byte[] bitmapToByteTest(Bitmap bitmap, boolean isDThreshold, boolean isRevert) {
        int width = bitmap.getWidth();
        int h = bitmap.getHeight();

        int w = width;
        if (w > 576) {
            w = 576;
        }
        int wByte = (w + 7) / 8 * 8 / 8;

        byte[] data = new byte[wByte * h];

        byte[] modeCmd = {0x1d, 0x76, 0x30, 0x00, (byte) (wByte % 256), (byte) (wByte / 256), (byte) (h % 256), (byte) (h / 256)};
        if (isDThreshold) {
            modeCmd[3] |= 0x01;
        }
        if (isRevert) {
            modeCmd[3] |= 0x02;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int red = bitmap.getPixel(x, y);
                Bitmap bitmap_new = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap_new.compress(Bitmap.CompressFormat.PNG, 100, bs);
                Base64.encodeToString(bs.toByteArray(), 0);


                if ((red & 0x000000ff) < 128) {
                    bitmap_new.setPixel(x, y,  Color.BLACK);
                }  else{
                    bitmap_new.setPixel(x, y,  Color.WHITE);
                }
            }
        }
        // Buffer size is the bitmap's full byte count, taken from the uncapped width.
        ByteBuffer bufferBytes = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bufferBytes);
        byte[] pixels = bufferBytes.array();



        ByteBuffer bb = ByteBuffer.allocate(init.length + 8 + pixels.length);
        bb.put(init);
        bb.put(modeCmd);
        bb.put(pixels);
        System.out.println("bb.array() = " + Arrays.toString(bb.array()));
        return bb.array();
    }

    /**
     *  Обработка текста
     * @param text
     * @param align
     * @param font
     * @return
     */
    public byte[] textToByte(String text, String align, int font) {
        // Output order: optional alignment command, optional font command, the text bytes, then a
        // newline.
        ByteArrayOutputStream bb = new ByteArrayOutputStream();

        try {
            // An alignment other than "left", "center" or "right" writes no command, leaving the
            // printer's current justification in effect.
            switch (align) {
                case "left":
                    bb.write(cmdleft);
                    break;
                case "center":
                    bb.write(cmdcenter);
                    break;
                case "right":
                    bb.write(cmdright);
                    break;
                default:
                    break;
            }
            // Font values other than 1, 2 or 3 write no command, so the previous print mode
            // remains.
            switch (font) {
                case 1:
                    bb.write(cmdfont1);
                    break;
                case 2:
                    bb.write(cmdfont2);
                    break;
                case 3:
                    bb.write(cmdfont3);
                    break;
            }
            // Text is always encoded as UTF-8 in this overload.
            bb.write(text.getBytes("UTF-8"));
            bb.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bb.toByteArray();
    }

    /**
     * Same as the overload above, except the text is encoded with the charset named by code.
     */
    public byte[] textToByte(String text, String align, int font, String code) {
        ByteArrayOutputStream bb = new ByteArrayOutputStream();

        try {
            switch (align) {
                case "left":
                    bb.write(cmdleft);
                    break;
                case "center":
                    bb.write(cmdcenter);
                    break;
                case "right":
                    bb.write(cmdright);
                    break;
                default:
                    break;
            }
            switch (font){
                case 1:
                    bb.write(cmdfont1);
                    break;
                case 2:
                    bb.write(cmdfont2);
                    break;
                case 3:
                    bb.write(cmdfont3);
                    break;
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so the
            // error is printed and only the command bytes written so far are returned.
            bb.write(text.getBytes(code));
            bb.write('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bb.toByteArray();
    }

    /**
     *  Набор команд печати QR-кода: заголовок GS ( k с длиной данных, за ним данные в UTF-8
     */
    public List<byte[]> qrToByte2(int size, String data, int r) {
        // Returns five separate GS ( k commands in the order the printer needs them: select model,
        // set module size, set error correction, store data, print.
        List<byte[]> result = new ArrayList<>();
        // r is clamped to 1..16 before being used as the module size byte.
        if (r < 1) {
            r = 1;
        } else if (r > 16) {
            r = 16;
        }
        try {
            byte[] arr = data.getBytes("UTF-8");
            int strLen = arr.length;
            // Length field counts the data plus the three bytes cn, fn and m; "ABC" gives 6,
            // stored as low byte 6 and high byte 0, while 300 data bytes give 303, stored as 47
            // and 1.
            int sl = strLen + 3;
            int slH = sl / 256;
            int slL = sl % 256;
            byte[] bl = {0x1D, 0x28, 0x6B, (byte) slL, (byte) slH, 0x31, 0x50, 0x30};

            // Function 0x41 with 0x32 selects QR model 2.
            result.add(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
            result.add(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) r});
            // size goes into function 0x45, the error-correction level byte.
            result.add(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) size});
            byte[] qr = new byte[bl.length + arr.length];
            System.arraycopy(bl, 0, qr, 0, bl.length);
            System.arraycopy(arr, 0, qr, bl.length, arr.length);
            // Store command header and the UTF-8 data are joined into a single array.
            result.add(qr);
            // Function 0x51 prints the QR code that was stored.
            result.add(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single-array version of qrToByte2 with a fixed module size of 10 and error-correction byte
     * 0x31, using the platform default charset for the data.
     */
    public byte[] qrToByte(String data) {
        ByteArrayOutputStream bb = new ByteArrayOutputStream();

        try {
            // The length is taken from the same getBytes() call used for the payload, so the
            // header length always matches the bytes that are written.
            int strLen = data.getBytes().length;
            int sl = strLen + 3;
            byte slH = (byte) (sl / 256);
            byte slL = (byte) (sl % 256);
            bb.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
            bb.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x0A});
            bb.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
            bb.write(new byte[]{0x1D, 0x28, 0x6B, slL, slH, 0x31, 0x50, 0x30});
            bb.write(data.getBytes());
            bb.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bb.toByteArray();
    }
}
