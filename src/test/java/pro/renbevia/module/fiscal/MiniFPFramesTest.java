/*
 * Checks the byte-level frame rules shared by the old (MiniFPUtils, MiniFP) and new
 * (MiniFPUtilsNew, MiniFPNewProtocol) miniFP code without opening any connection. It covers frame
 * size and CRC, the stream cipher, how replies are classified, and which frames each operation
 * produces. Frames are compared as hex via Message.bytesToHex. body first verifies and strips the
 * trailing CRC, so expected strings leave it out, and commands reads the two ASCII command letters
 * at offsets 3 and 4. Where both versions share a builder, the same bytes are asserted against
 * each.
 */
package pro.renbevia.module.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import pro.renbevia.module.fiscal.miniFP.Message;
import pro.renbevia.module.fiscal.miniFP.StreamCipher;
import pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPNewProtocol;
import pro.renbevia.module.fiscal.miniFP.newVersion.MiniFPUtilsNew;
import pro.renbevia.module.fiscal.miniFP.oldVersion.MiniFP;
import pro.renbevia.module.fiscal.miniFP.oldVersion.MiniFPUtils;

/** The miniFP frame rules both protocols rest on: CRC, cipher, reply types, frames per operation. */
@RunWith(RobolectricTestRunner.class)
public class MiniFPFramesTest {

    @Test
    public void framesCarryTheirSizeAndAKermitCrc() {
        assertEquals(0x2189, Message.crc16("123456789".getBytes(StandardCharsets.US_ASCII))); // CRC-16/KERMIT check
        MiniFPUtils v1 = new MiniFPUtils();
        MiniFPUtilsNew v2 = new MiniFPUtilsNew();
        // Each frame is a lead byte, a two-byte little-endian size, then command and data, then a
        // two-byte CRC. The size counts only command and data: "1B0300" + "4753" + "00" has size 3
        // for two command bytes plus one data byte.
        List<String> expected = Arrays.asList("1B0200444F2F51", "1B02004F34D378", "1B03004753" + "00B501", "1B03004F43" + "016F43");
        // Method names are used as the builders declare them.
        assertEquals(expected, Arrays.asList(hex(v1.openCashDrawer()), hex(v1.cancel()), hex(v1.getStatus(true)), hex(v1.pirntZ(0))));
        assertEquals(expected, Arrays.asList(hex(v2.openCashDrawer()), hex(v2.cancel()), hex(v2.getStatus(true)), hex(v2.pirntZ(0))));
    }

    @Test
    public void theCipherRunsACrc32StateOverThePlainBytesBothWays() {
        // A real frame serves as plaintext so the check covers the byte values the cipher meets in
        // use.
        byte[] frame = new MiniFPUtilsNew().getStatus(true);
        StreamCipher app = new StreamCipher(), device = new StreamCipher();
        app.init("7777");
        device.init("7777");
        // Reference CRC seeded with the password bytes, run alongside both ciphers to predict
        // every output byte.
        CRC32 crc = new CRC32();
        crc.update("7777".getBytes(StandardCharsets.US_ASCII));
        for (int round = 0; round < 2; round++) { // the state carries on from frame to frame
            for (byte p : frame) {
                // The key byte is the XOR of the four bytes of the complemented running CRC;
                // feeding the plaintext byte afterwards makes each key byte depend on all earlier
                // plaintext.
                int state = (int) ~crc.getValue();
                byte c = app.StreamCipher_EncodeOutput(p);
                assertEquals((byte) (p ^ state ^ state >>> 8 ^ state >>> 16 ^ state >>> 24), c);
                // The device side decodes with its own state, which stays in step because it is
                // fed the same plaintext.
                assertEquals(p, device.StreamCipher_DecodeIntput(c));
                crc.update(p);
            }
        }
        // After reset and a new init the output equals a fresh cipher's, so reset drops the state
        // carried over from the rounds above.
        app.reset();
        app.init("7777");
        StreamCipher fresh = new StreamCipher();
        fresh.init("7777");
        assertEquals(fresh.StreamCipher_EncodeOutput((byte) 0x1B), app.StreamCipher_EncodeOutput((byte) 0x1B));
        StreamCipher other = new StreamCipher();
        other.init("7778");
        // A password one character different gives a different ciphertext for the same frame.
        assertNotEquals(hex(encode(fresh, frame)), hex(encode(other, frame)));
        StreamCipher off = new StreamCipher();
        // With useCipher off, bytes pass through unchanged.
        off.useCipher = false;
        assertEquals((byte) 0x1B, off.StreamCipher_EncodeOutput((byte) 0x1B));
    }

    @Test
    public void repliesAreDoneErrorResendOrBusy() {
        MiniFPUtils v1 = new MiniFPUtils();
        MiniFPUtilsNew v2 = new MiniFPUtilsNew();
        // Each pair is a reply lead byte and the result type expected for it: 06 gives 0, 04 gives
        // 1, both 15 and 1D give 4, 16 gives 3, and 1B gives -1.
        for (String[] reply : new String[][]{{"06", "0"}, {"04", "1"}, {"15", "4"}, {"1D", "4"}, {"16", "3"}, {"1B", "-1"}}) {
            // Every case shares the same tail, so only the lead byte differs between them.
            byte[] frame = bytes(reply[0] + "020047530000");
            assertEquals(reply[0], Integer.parseInt(reply[1]), v1.getResultType(frame));
            assertEquals(reply[0], Integer.parseInt(reply[1]), v2.getResultType(frame));
        }
        // Error reply of size 4: the command, then code bytes 07 01 read little-endian as 0x0107;
        // getSize reads the 4 from the size field.
        byte[] error = bytes("040400" + "4F32" + "0701" + "0000");
        assertEquals(Arrays.asList(0x0107, 4), Arrays.asList(v1.getErrorCode(error), v1.getSize(error)));
        assertEquals(Arrays.asList(0x0107, 4), Arrays.asList(v2.getErrorCode(error), v2.getSize(error)));
        byte[] shortError = bytes("040100" + "4F32" + "07"); // no room for the two code bytes
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(v1.getErrorCode(shortError), v2.getErrorCode(shortError)));
        // Size 0x35 = 53 is 2 command bytes, 12 zeros, 4 check-number bytes and 35 zeros. The
        // 2A000000 at frame offset 17 reads little-endian as 42.
        byte[] status = bytes("063500" + "4753" + "00".repeat(12) + "2A000000" + "00".repeat(35) + "0000");
        assertEquals(Arrays.asList("GET_STATUS", 42), Arrays.asList(v1.getResultCommandName(status), v1.getStatusData(status).CHECK_NUM));
        assertEquals(Arrays.asList("GET_STATUS", 42), Arrays.asList(v2.getResultCommandName(status), v2.getStatusData(status).CHECK_NUM));
    }

    @Test
    public void oldProtocolFramesPerOperation() {
        MiniFP miniFP = new MiniFP();
        // The SALE request is shared with MiniFPTest, so these frames are the ones its register
        // journals.
        List<byte[]> sale = miniFP.processJson(MiniFPTest.SALE);
        // One command code per frame, in the order the frames are sent.
        assertEquals("OB 00 DO O8 30 O1 O5 O1 O3 O2 GS", commands(sale));
        // D2040000 is 1234 little-endian, the operator pass from OPERATOR.
        assertEquals("1B07004F42" + "01D2040000", body(sale.get(0)));
        assertEquals("1B22003030" + "03000000" + "00000000" + "CEEBE5EDE0" + "00".repeat(19), body(sale.get(1)));
        // CF070000 is 1999 little-endian, the 19.99 price given in hundredths.
        assertEquals("1B48003330" + "07000000" + "41" + "00" + "CF070000" + "00".repeat(8) + "D5EBB3E1" + "00".repeat(44)
                + "D0070000", body(sale.get(4)));
        assertEquals("1B0B004F31" + "00" + "D0070000" + "07000000", body(sale.get(5)));
        // 0x32 is 50, the 0.50 by which the second line's amount of 19.49 falls short of its 19.99
        // price.
        assertEquals("1B0B004F33" + "80" + "3200000000000000", body(sale.get(8)));
        // 0x1770 is 6000, the cash payment of 60 in hundredths.
        assertEquals("1B0B004F32" + "00" + "7017000000000000", body(sale.get(9)));
        assertEquals(0x81, new MiniFPUtils().payment(1, 6000, 5)[5] & 0xFF); // bonus used, type 1
        String cashier = "1B22003030" + "03000000" + "00000000" + "CE".repeat(24); // a longer name is cut to its 24 bytes
        assertEquals(cashier, body(new MiniFPUtils().setCashierName("О".repeat(30), 1)));
        assertEquals(cashier, body(new MiniFPUtilsNew().setCashierName("О".repeat(30), 1)));

        String op = "{\"type\":\"%s\",\"cashSum\":12.5," + MiniFPTest.OPERATOR + "}";
        // reportX sends three frames, with OC as its last.
        assertEquals("OB 00 OC", commands(miniFP.processJson(String.format(op, "reportX"))));
        // 01000000 and 3F420F00 read little-endian as 1 and 999999, the range the periodic report
        // prints in MiniFPTest.
        assertEquals("1B0B004F43" + "0A" + "01000000" + "3F420F00", body(miniFP.processJson(String.format(op, "reportX3")).get(2)));
        assertEquals("1B03004F43" + "01", body(miniFP.processJson(String.format(op, "closeShift")).get(2)));
        List<byte[]> cashOut = miniFP.processJson(String.format(op, "cashOut"));
        assertEquals("OB 00 DO O6", commands(cashOut));
        // 0x04E2 is 1250, the cashSum of 12.5 in hundredths; the flag byte is 80 for cashOut and
        // 00 for cashIn.
        assertEquals("1B0B004F36" + "80" + "E204000000000000", body(cashOut.get(3)));
        assertEquals("1B0B004F36" + "00" + "E204000000000000", body(miniFP.processJson(String.format(op, "cashIn")).get(3)));
        // A refund and a sell carrying no operator or items both yield an empty frame list.
        assertEquals("", commands(miniFP.processJson(String.format(op, "refund"))));
        assertEquals("", commands(miniFP.processJson("{\"type\":\"sell\"}")));
    }

    @Test
    public void newProtocolFramesPerOperation() {
        MiniFPNewProtocol miniFP = new MiniFPNewProtocol();
        List<byte[]> sale = miniFP.processJson(MiniFPTest.request("sell"));
        // The new sale adds E5 frames for excise stamps; only one appears though two stamps are
        // given, the second being empty.
        assertEquals("OB 00 DO O8 30 O1 E5 O2 GS", commands(sale));
        // Size 9 is 2 command bytes, a two-byte length of 5 and the five bytes of the "AB123"
        // stamp.
        assertEquals("1B09004535" + "0500" + "4142313233", body(sale.get(6)));
        // 0x0F9E is 3998, the 39.98 sum; after it come fields each written as a tag byte, a length
        // byte and that many value bytes, tags 01 to 07.
        assertEquals("1B42004F32" + "C2" + "9E0F000000" + "0108141A99BE1C000000" + "020456697361" + "0308CEF9E0E4E1E0EDEA"
                + "04025431" + "0506CFCBC0D2B2C6" + "060C343131312A2A2A2A31313131" + "070441314232", body(sale.get(7)));

        String op = "{\"deviceId\":\"fp1\",\"jsonObjectData\":{\"type\":\"%s\",\"cashSum\":12.5," + MiniFPTest.OPERATOR
                + ",\"items\":[{\"type\":\"position\"},{\"type\":\"text\",\"text\":\"Ok\",\"alignment\":\"left\"}],"
                + "\"payments\":[{\"type\":\"cash\",\"sum\":40}]}}";
        // With the position item removed only text remains; the payment frame is the sixth, with
        // 0x0FA0 = 4000 for the 40 cash sum.
        assertEquals("1B08004F32" + "00" + "A00F000000", body(miniFP.processJson(String.format(op, "sell")
                .replace("{\"type\":\"position\"},", "")).get(5)));
        // The new protocol writes the cash sum in four bytes where the old one used eight.
        assertEquals("1B08004F36" + "80" + "E204000000", body(miniFP.processJson(String.format(op, "cashOut")).get(3)));
        assertEquals(0x81, new MiniFPUtilsNew().payment(1, 6000, 5)[5] & 0xFF); // a second sum, type 1
        assertEquals("OB 00 OC", commands(miniFP.processJson(String.format(op, "reportZ"))));
        // Left alignment adds no padding: length 2 then the two letters of "Ok".
        assertEquals("1B06004F35" + "0200" + "4F6B", body(miniFP.processJson(String.format(op, "nonFiscal")).get(0)));
    }

    /**
     * The cipher's state advances with each byte, so callers pass a freshly initialised cipher to
     * compare outputs.
     */
    private static byte[] encode(StreamCipher cipher, byte[] plain) {
        byte[] c = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) c[i] = cipher.StreamCipher_EncodeOutput(plain[i]);
        return c;
    }

    private static String commands(List<byte[]> frames) {
        StringBuilder sb = new StringBuilder();
        // Bytes 3 and 4 of each frame hold the ASCII command letters; the first frame has no
        // leading space.
        for (byte[] f : frames) sb.append(sb.length() > 0 ? " " : "").append(new String(f, 3, 2, StandardCharsets.US_ASCII));
        return sb.toString();
    }

    /** The frame without its CRC, after checking the CRC. */
    private static String body(byte[] frame) {
        byte[] body = Arrays.copyOf(frame, frame.length - 2);
        // The stored CRC is read low byte first.
        assertEquals(Message.crc16(body), (frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8);
        return hex(body);
    }

    private static String hex(byte[] bytes) {
        return Message.bytesToHex(bytes);
    }

    private static byte[] bytes(String hex) {
        // Two hex characters per byte; an odd trailing character is ignored.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
