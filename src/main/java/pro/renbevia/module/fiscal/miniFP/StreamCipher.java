/*
 * Byte-by-byte stream cipher with one 32-bit state for each direction. Both states start at -1 and
 * are advanced by a reflected CRC-32 step. init feeds the cp1251 password bytes into both states.
 * Each byte is XORed with the XOR of the four state bytes, and then the plaintext byte is folded
 * into that direction's state, so both ends must handle the same bytes in the same order. reset
 * returns to the start state. All public methods are synchronized on the instance.
 */
package pro.renbevia.module.fiscal.miniFP;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class StreamCipher {

    /**
     * -1 has all bits set, the usual CRC-32 start value. In this state the four bytes XOR to 0, so
     * a byte encoded before init passes unchanged.
     */
    private int output_cipher = -1;
    private int input_cipher = -1;
    /**
     * When false, encode and decode return the byte as it is and do not advance either state.
     */
    public boolean useCipher = true;


    /**
     * Does not reset first, so calling it twice folds the password in twice; call reset before
     * init to start a new session.
     */
    public synchronized void init(String password) { // оба шифра инициализируются байтами пароля в cp1251
        try {
            for (byte b : password.getBytes("cp1251")) {
                output_cipher = StreamCipher_CRC32Update(output_cipher, b);
                input_cipher = StreamCipher_CRC32Update(input_cipher, b);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public synchronized void reset() {
        output_cipher = -1;
        input_cipher = -1;
    }

    /**
     * XORs the byte into the low byte (index 3 after a big-endian putInt), then does eight right
     * shifts, XORing with 0xEDB88320 whenever the shifted-out bit is 1. No final inversion is
     * applied.
     */
    private int StreamCipher_CRC32Update(int crc, byte byteVal) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        byte[] crcBytes = buffer.putInt(crc).array(); // big-endian: нулевой байт — старший

        crcBytes[3] = (byte) (byteVal ^ crcBytes[3]);
        int IntOfBytes = ByteBuffer.wrap(crcBytes).getInt(); // это в инт теперь

        for (byte b = 0; b < 8; b++) {
            if ((IntOfBytes & 1) != 0) {
                IntOfBytes = (IntOfBytes >>> 1) ^ 0xEDB88320;
            } else {
                IntOfBytes = (IntOfBytes >>> 1);
            }
        }
        return IntOfBytes;
    }

    public synchronized byte StreamCipher_EncodeOutput(byte byteVal) { // шифруем исходящий байт
        if (useCipher) {
            // получаем байты из int
            ByteBuffer buffer = ByteBuffer.allocate(4);
            byte[] crcBytes = buffer.putInt(output_cipher).array();

            // Example: with the state 0x12345678, the key is 0x12^0x34^0x56^0x78 = 0x08, so 0x41
            // goes out as 0x49.
            byte b = (byte) (byteVal ^ crcBytes[0] ^ crcBytes[1] ^ crcBytes[2] ^ crcBytes[3]);

            // The state advances with the plaintext byte, not the encrypted one, so the decoder
            // has to feed in its decoded byte to stay in step.
            output_cipher = StreamCipher_CRC32Update(output_cipher, byteVal);
            return b;
        } else {
            return byteVal;
        }
    }

    public synchronized byte StreamCipher_DecodeIntput(byte byteVal) { // расшифровываем входящий байт
        if (useCipher) {
            // получаем байты из int
            ByteBuffer buffer = ByteBuffer.allocate(4);
            byte[] crcBytes = buffer.putInt(input_cipher).array();

            byte b = (byte) (byteVal ^ crcBytes[0] ^ crcBytes[1] ^ crcBytes[2] ^ crcBytes[3]);

            // Updates with the decoded byte b, which matches what the sender folded in.
            input_cipher = StreamCipher_CRC32Update(input_cipher, b);
            return b;
        } else {
            return byteVal;
        }
    }


    private byte[] intToByteArray(int integerVal){
        byte[] int_data = new byte[4];
        int_data[0] = (byte) ((integerVal & 0xff000000) >> 24);
        int_data[1] = (byte) ((integerVal & 0x00ff0000) >> 16);
        int_data[2] = (byte) ((integerVal & 0x0000ff00) >> 8);
        int_data[3] = (byte) ((integerVal & 0x000000ff) >> 0);

        // Reverses to little-endian order: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}. The byte
        // casts keep only the low 8 bits, so sign extension from >> does not matter.
        byte[] data = new byte[]{int_data[3], int_data[2], int_data[1], int_data[0]};

        return data;
    }
}
