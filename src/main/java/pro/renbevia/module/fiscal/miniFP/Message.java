package pro.renbevia.module.fiscal.miniFP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Message {
    private byte ID;
    private byte[] SIZE;
    private byte[] CMD;
    private byte[] DATA;
    private byte[] CRC16;

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public final static byte REQ = 0x1b;
    public final static byte REP = 0x05;
    public final static byte NEXT = 0x0c;
    public final static byte CAN = 0x18;


    // CRC-16/CCITT, отражённый полином
    private static final int POLYNOMIAL = 0x8408;
    private static final int PRESET_VALUE = 0x0000;


    /**
     * Формируем команду и кладем данные
     */
    public Message(byte ID, byte[] CMD, byte[] DATA) { // cmd[2] + data[variable]
        this.ID = ID;
        this.CMD = CMD;
        this.DATA = DATA;
    }

    public Message(byte ID, byte[] CMD) {
        this.ID = ID;
        this.CMD = CMD;
    }

    public Message(byte[] CMD, byte[] DATA) { // cmd[2] + data[variable]
        ID = 0x1b;
        this.CMD = CMD;
        this.DATA = DATA;
    }

    /**
     * Формируем команду без данных
     */
    public Message(byte[] CMD) {
        ID = 0x1b;
        this.CMD = CMD;
    }

    /**
     * Возвращаем готовую команду
     */
    public byte[] getMessage() {
        short size;
        if (DATA == null) {
            size = 2;
        } else {
            size = (short) (CMD.length + DATA.length); // размер команды + размер данных, записывается в SIZE
        }

        SIZE = convertToByteArray(size);
        ByteArrayOutputStream MESSAGE = new ByteArrayOutputStream();
        try {
            MESSAGE.write(ID);
            MESSAGE.write(SIZE);
            MESSAGE.write(CMD);
            if (DATA != null) {
                MESSAGE.write(DATA);
            }

            // считаем CRC
            short crc_msg = (short) crc16(MESSAGE.toByteArray());

            MESSAGE.write(convertToByteArray(crc_msg));
        } catch (IOException e) {
            e.printStackTrace();
        }


        byte[] byte_msg = MESSAGE.toByteArray();
        bytesToHex(byte_msg);

        return byte_msg;
    }

    /**
     * Тупо берем обрезок ответа, берем crc, сравниваем с результатом считаем crc
     */
    public boolean verifyMessage(byte[] ans) {
        // вытаскиваем размер из ответа
        try {
            short size = ByteBuffer.wrap(new byte[]{ans[2], ans[1]}).getShort();

            // Тупо поверка на равенство размера данных и кол-ва принятых байт
            if (ans.length - 5 == size) {
                // смотрим crc (без знака, как и результат crc16)
                int crc_ans = ByteBuffer.wrap(new byte[]{ans[4 + size], ans[3 + size]}).getShort() & 0xffff;
                // считаем crc
                int crc_fact = crc16(Arrays.copyOfRange(ans, 0, ans.length - 2));
                if (crc_ans == crc_fact) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Преобразует short в byte[] с little-endian сначала нижний след байт, а потом верхний
     */
    public static byte[] convertToByteArray(short shortInput) {
        ByteBuffer byteBuff = ByteBuffer.allocate(2);
        byteBuff.putShort(shortInput);
        byte[] big_endian = byteBuff.array();
        byte[] little_endian = new byte[]{big_endian[1], big_endian[0]};
        return little_endian;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4]; // старший полубайт
            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // младший полубайт
        }
        return new String(hexChars);
    }


    public static int crc16(final byte[] buffer) {
        int crc = PRESET_VALUE;
        for (int i = 0; i < buffer.length; i++) {
            crc ^= (int) buffer[i] & 0xff;   // the LSB of crc contains the byte
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {      // if the LSB of crc is 1
                    crc = (crc >>> 1) ^ POLYNOMIAL;
                } else {                        // if the LSB of crc is 0
                    crc = (crc >>> 1);
                }
            }
        }
        crc = crc & 0xffff;

        return crc;
    }
}
