package pro.renbevia.utils;

import com.google.gson.JsonElement;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

public class Utils {

    /**
     * Sleeps; an interrupt only ends the sleep early (the callers' loops don't stop on it).
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Upper-case hex without separators, e.g. {0x02, 0xAF} gives "02AF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * True only when the whole text is one complete JSON object or array in strict JSON.
     */
    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonElement element = TypeAdapters.JSON_ELEMENT.read(reader);
            return (element.isJsonObject() || element.isJsonArray()) && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (Exception e) {
            return false;
        }
    }
}
