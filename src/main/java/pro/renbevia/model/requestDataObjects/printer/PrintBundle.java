/*
 * Byte buffer for printer output, built up piece by piece.
 */
package pro.renbevia.model.requestDataObjects.printer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PrintBundle {

    /**
     * Chunks are kept in insertion order and are not concatenated, so the consumer writes them out
     * in sequence.
     */
    private final List<byte[]> data = new ArrayList<>(10);

    /**
     * Used only by the single-argument add(String); it must be a charset name Java supports, or
     * that call throws UnsupportedEncodingException.
     */
    private String textCharset = "Cp1251";

    public PrintBundle() {

    }

    public PrintBundle(byte[] initialData) {
        data.add(initialData);
    }

    public PrintBundle add(byte[] dataPart) {
        data.add(dataPart);
        return this;
    }

    public void setTextCharset(String textCharset) {
        this.textCharset = textCharset;
    }

    /**
     * The caller picks the encoding for this chunk, regardless of textCharset.
     */
    public PrintBundle add(String value, String charsetName) throws UnsupportedEncodingException {
        data.add(value.getBytes(charsetName));
        return this;
    }

    /**
     * Encodes with textCharset as it is at call time, so setTextCharset affects only strings added
     * after it.
     */
    public PrintBundle add(String value) throws UnsupportedEncodingException {
        data.add(value.getBytes(textCharset));
        return this;
    }

    public void clear() {
        data.clear();
    }

    /**
     * Returns the live list, not a copy; changes to it alter the bundle.
     */
    public List<byte[]> getData() {
        return data;
    }
}
