/*
 * Builds device frames as byte arrays: a start byte, a one-byte length, a command byte, then the
 * payload given to the constructor. SHTRIHMUtilsRequest wraps its payload in an instance and takes
 * the returned array.
 */
package pro.renbevia.module.weights.STRIHM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Message {
    private byte[] STX          = {(byte) 0x02};
    private byte[] STE          = {(byte) 0x03};
    private byte[] ENQ          = {(byte) 0x05};
    private byte[] ACK          = {(byte) 0x06};
    private byte[] NAK          = {(byte) 0x15};
    private byte[] BUSY         = {(byte) 0x0B};

    private byte[] commandRequestPrice         = {0x39};

    private byte[] DATA;

    public Message(byte[] DATA) {
        this.DATA = DATA;
    }

    public byte[] getMessageRequestForPrice() {
        ByteArrayOutputStream buffMain = new ByteArrayOutputStream();

        ByteArrayOutputStream buffCRC = new ByteArrayOutputStream();

        try {
            buffCRC.write(commandRequestPrice);
            buffCRC.write(DATA);

            // The length counts the command byte plus the payload. The cast keeps only the low
            // eight bits, so 256 bytes give 0. For a four-byte payload the frame is 0x02, 0x05,
            // 0x39, then the four bytes.
            byte[] lenByte = {(byte) buffCRC.size()};

            // BEGIN MESSAGE
            buffMain.write(STX);
            buffMain.write(lenByte);
            buffMain.write(commandRequestPrice);
            buffMain.write(DATA);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffMain.toByteArray();
    }

    public byte[] getMessageForSignal() {
        ByteArrayOutputStream buffMain = new ByteArrayOutputStream();

        ByteArrayOutputStream buffCRC = new ByteArrayOutputStream();

        try {
            buffCRC.write(DATA);

            // Here the length counts only the payload, not the 0x13 written before it. With
            // payload {0x13}, the frame is 0x02, 0x01, 0x13, 0x13.
            byte[] lenByte = {(byte) buffCRC.size()};

            // BEGIN MESSAGE
            buffMain.write(STX);
            buffMain.write(lenByte);
            buffMain.write(0x13);
            buffMain.write(DATA);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffMain.toByteArray();
    }
}
