/*
 * Builds byte commands for an LED customer display without sending them: reset, clear, and value
 * displays. A value display is the text, then a carriage return, then an escape sequence ending in
 * a selector byte that differs for total, payment and change. displayPrice returns only a single
 * byte.
 */
package pro.renbevia.module.custumerDisplay.led.universal;

import java.io.IOException;
import java.util.Arrays;

public class LedDisplayCommands {
    public LedDisplayCommands() {
    }

    public byte[] reset() throws IOException {
        return new byte[]{0x1b, 0x40};
    }

    public byte clear() throws IOException {
        // Очистить дисплей и установить курсор на 1-ю позицию
        return (byte) 0x0C;
    }

    public byte displayPrice(String str) throws IOException {
        return (byte) 0x31;
    }

    public byte[] displayTotal(String str) throws IOException {
        // Значение, затем '\r' и ESC 's' n
        byte[] n = {0x32};
        return displayValue(str, n);
    }

    public byte[] displayPayment(String str) throws IOException {
        byte[] n = {0x33};
        return displayValue(str, n);
    }

    public byte[] displayChange(String str) throws IOException {
        byte[] n = {0x34};
        return displayValue(str, n);
    }

    private byte[] displayValue(String str, byte[] n) throws IOException {
        // getBytes uses the platform default charset. For example, "12.50" with selector 0x32
        // gives its five bytes, then 0x0D, 0x1B, 0x73 and 0x32, nine bytes in all.
        byte[] desc = str.getBytes();
        byte[] enter = {'\r'};
        byte[] escapeSeq = {0x1b, 0x73};

        byte[] out = concat(desc, enter);

        return concat(out, escapeSeq, n);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // copyOf sizes the result and copies a into it; b then overwrites the zero-filled tail.
        byte[] c = Arrays.copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        int aLen = a.length;
        int bLen = b.length;
        int cLen = c.length;

        byte[] dest = Arrays.copyOf(a, aLen + bLen + cLen);
        System.arraycopy(b, 0, dest, aLen, bLen);
        System.arraycopy(c, 0, dest, aLen + bLen, cLen);
        return dest;
    }

}
