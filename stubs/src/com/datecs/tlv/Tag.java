/*
 * Stand-in for the Datecs SDK's TLV tag (com.datecs.tlv): not served by any registry. A BER-TLV tag
 * (ISO/IEC 8825-1, as used by EMV), kept as its encoded bytes.
 */
package com.datecs.tlv;

import java.util.Arrays;

public class Tag {

    private final byte[] bytes;

    /** The tag as written in EMV tables, e.g. 0x9F02 is the two bytes 9F 02. */
    public Tag(int value) {
        int n = 1;
        while (n < 4 && (value >>> (8 * n)) != 0) n++;
        bytes = new byte[n];
        for (int i = 0; i < n; i++) bytes[i] = (byte) (value >>> (8 * (n - 1 - i)));
    }

    Tag(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads one tag at data[offset]: a low-5-bit value of 0x1F means more bytes follow while bit 8 is set. */
    static Tag read(byte[] data, int offset) {
        int end = offset + 1;
        if ((data[offset] & 0x1F) == 0x1F) {
            while (true) {
                if (end >= data.length) throw new IllegalArgumentException("Truncated tag at " + offset);
                if ((data[end++] & 0x80) == 0) break;
            }
        }
        if (end - offset > 4) throw new IllegalArgumentException("Tag too long at " + offset);
        return new Tag(Arrays.copyOfRange(data, offset, end));
    }

    /** Bit 6 of the first byte marks a constructed (nested) value. */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    public int toIntValue() {
        int v = 0;
        for (byte b : bytes) v = (v << 8) | (b & 0xFF);
        return v;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Integer.toHexString(toIntValue()).toUpperCase();
    }
}
