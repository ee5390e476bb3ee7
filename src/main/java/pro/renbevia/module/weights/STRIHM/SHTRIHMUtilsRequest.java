/*
 * Encodes a string with the platform default charset and wraps it through Message into a price
 * request frame. It also builds a frame whose payload is the single byte 0x13.
 */
package pro.renbevia.module.weights.STRIHM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SHTRIHMUtilsRequest {
    private byte[] commandRequestPrice         = {0x39};

    public byte[] getPassword(String passwordString) {
        ByteArrayOutputStream Data = new ByteArrayOutputStream();

        try {
            Data.write(passwordString.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Data.toByteArray();
    }

    public byte[] getPrice(String password) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(commandRequestPrice);
            buf.write(getPassword(password));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The frame comes from a fresh Message over the encoded string. For "0030" it is seven
        // bytes: the start byte, length 5, 0x39, then the four characters.
        return  new Message(getPassword(password)).getMessageRequestForPrice();
    }

    public byte[] getSignal() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        buf.write(0x13);

        return  new Message(buf.toByteArray()).getMessageForSignal();
    }
}
