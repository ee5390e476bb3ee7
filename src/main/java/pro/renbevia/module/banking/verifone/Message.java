/*
 * Builds a framed byte message: STX, the payload, ETX, then a one-byte XOR checksum of everything
 * after STX. It also renders bytes as uppercase hex.
 */
package pro.renbevia.module.banking.verifone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Message {

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	private byte[] DATA;

	public Message(byte[] DATA){
		this.DATA = DATA;
	}

	public byte[] getMessage(){
		ByteArrayOutputStream outputStreamMes = new ByteArrayOutputStream();

		try {
			outputStreamMes.write(STX);
			outputStreamMes.write(DATA);
			outputStreamMes.write(ETX);
			// The checksum covers the payload and ETX but not STX. For payload 41 it is 41 XOR 03
			// = 42, so the frame is 02 41 03 42.
			byte LRC = lrc(Arrays.copyOfRange(outputStreamMes.toByteArray(), 1, outputStreamMes.toByteArray().length));
			outputStreamMes.write(LRC);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputStreamMes.toByteArray();
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF keeps bytes of 0x80 and above non-negative so they can index the
			// table; -1 becomes FF.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte lrc(byte[] str) {
		int i = 0;
		for (byte c : str) {
			i ^= c & 0xff;
		}
		return (byte) i;
	}

}
