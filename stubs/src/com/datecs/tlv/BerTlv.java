/*
 * Stand-in for the Datecs SDK's BER-TLV codec (com.datecs.tlv): not served by any registry.
 * Encodes and decodes BER-TLV (ISO/IEC 8825-1 as used by EMV): tag, length (short form below 0x80,
 * else 0x81..0x84 and that many length bytes), value.
 */
package com.datecs.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BerTlv {

    private final Tag tag;
    private final byte[] value;

    public BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value != null ? value : new byte[0];
    }

    public BerTlv(int tag, byte[] value) {
        this(new Tag(tag), value);
    }

    /** value as hex digits, e.g. new BerTlv(0x9C, "00"). */
    public BerTlv(int tag, String hexValue) {
        this(new Tag(tag), fromHex(hexValue));
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** Upper-case hex, no separators. */
    public String getValueHexString() {
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** The value read as an unsigned big-endian number (up to 4 bytes), e.g. 08 00 gives 2048. */
    public int getValueInt() {
        if (value.length > 4) throw new IllegalStateException("Value of " + tag + " is longer than 4 bytes");
        int v = 0;
        for (byte b : value) v = (v << 8) | (b & 0xFF);
        return v;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = tag.getBytes();
        out.write(t, 0, t.length);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write(len >>> (8 * i));
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    public static byte[] listToByteArray(List<BerTlv> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : list) {
            byte[] b = tlv.toByteArray();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** Decodes a run of TLVs that fills data exactly; 00 padding bytes between them are skipped (EMV). */
    public static List<BerTlv> createList(byte[] data) {
        List<BerTlv> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] == 0x00) {
                pos++;
                continue;
            }
            Tag tag = Tag.read(data, pos);
            pos += tag.getBytes().length;
            if (pos >= data.length) throw new IllegalArgumentException("Missing length of " + tag);
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 4 || pos + n > data.length) throw new IllegalArgumentException("Bad length of " + tag);
                len = 0;
                for (int i = 0; i < n; i++) len = (len << 8) | (data[pos++] & 0xFF);
            } else if (len == 0x80) {
                throw new IllegalArgumentException("Indefinite length of " + tag);
            }
            if (len < 0 || pos + len > data.length) throw new IllegalArgumentException("Value of " + tag + " runs past the data");
            list.add(new BerTlv(tag, Arrays.copyOfRange(data, pos, pos + len)));
            pos += len;
        }
        return list;
    }

    /** First TLV with the tag, searching constructed values too; null when absent. */
    public static BerTlv find(byte[] data, int tag) {
        return find(createList(data), new Tag(tag));
    }

    private static BerTlv find(List<BerTlv> list, Tag tag) {
        for (BerTlv tlv : list) {
            if (tlv.tag.equals(tag)) return tlv;
            if (tlv.tag.isConstructed()) {
                BerTlv inner;
                try {
                    inner = find(createList(tlv.value), tag);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private static byte[] fromHex(String hex) {
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Override
    public String toString() {
        return tag + ":" + getValueHexString();
    }
}
