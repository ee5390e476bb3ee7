/*
 * Wraps a payload in the terminal's frame and reads frames back. A frame is the start byte STX,
 * the payload length as two big-endian bytes, the payload, and one check byte that XORs every
 * payload byte. getMessage needs the payload passed to the one-argument constructor, while the
 * parsing methods take the whole frame as their argument.
 */
package pro.renbevia.module.banking.ingenico.bposlight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Message {
    public final static byte STX = 0x02;
    private byte[] DATA;

    public Message(byte[] MESSAGE) {
        this.DATA = MESSAGE;
    }

    public Message() { }

    public byte[] getMessage() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(STX);
            short len = (short) DATA.length;
            byte[] len_byte = {(byte) (len >>> 8), (byte) (len & 0xff)};
            baos.write(len_byte);
            baos.write(DATA);
            byte[] re_array = baos.toByteArray();
            // The check byte covers the payload only, so copying from offset 3 leaves out STX and
            // the two length bytes.
            byte[] temp = Arrays.copyOfRange(re_array, 3, re_array.length);
            byte lrc = Message.lrc(temp);
            baos.write(lrc);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    public String getMessageData(byte[] msg) {
        // Drops the three header bytes and the trailing check byte, and decodes the rest with the
        // platform default charset.
        return new String(Arrays.copyOfRange(msg, 3, msg.length - 1));
    }

    public boolean checkLRC(byte[] msg) {
        byte[] calculatedLRC = Arrays.copyOfRange(msg, 3, msg.length - 1);
        byte packetLRC = msg[msg.length - 1];
        byte lrc = Message.lrc(calculatedLRC);
        return lrc == packetLRC;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte lrc(byte[] msg) {
        int lrc = 0;
        for (byte aByte : msg) {
            int i = aByte & 0xFF;
            lrc ^= i;
        }
        // XOR of all the bytes: 0x01 and 0x03 give 0x02, and an empty array gives 0.
        return (byte) (lrc & 0xFF);
    }
}
