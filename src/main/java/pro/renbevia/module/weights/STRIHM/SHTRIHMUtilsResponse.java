/*
 * Pulls fixed-position fields out of a device reply: two bytes from offset 4, and four bytes each
 * from offsets 6 and 10. Each field is reversed into most-significant-first order, because the
 * reply stores it least-significant first.
 */
package pro.renbevia.module.weights.STRIHM;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang.ArrayUtils;

public class SHTRIHMUtilsResponse {

    public byte[] getReadByteMass(byte[] data) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // The reply must be at least 6 bytes long here, and 10 and 14 for the other two methods,
        // or the indexing throws. For bytes 0x10 then 0x27, the result is {0x27, 0x10}.
        buf.write(data[4]);
        buf.write(data[5]);

        byte[] binary    = buf.toByteArray();

        ArrayUtils.reverse(binary);

        return binary;
    }

    public byte[] getReadBytePrice(byte[] data) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        buf.write(data[6]);
        buf.write(data[7]);
        buf.write(data[8]);
        buf.write(data[9]);

        byte[] binary = buf.toByteArray();

        ArrayUtils.reverse(binary);

        return binary;

    }

    public byte[] getReadByteCost(byte[] data) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        buf.write(data[10]);
        buf.write(data[11]);
        buf.write(data[12]);
        buf.write(data[13]);

        byte[] binary = buf.toByteArray();

        ArrayUtils.reverse(binary);

        return binary;
    }
}
