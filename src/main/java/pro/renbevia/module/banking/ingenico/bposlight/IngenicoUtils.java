/*
 * Builds framed request packets for a payment terminal and reads fields out of its replies. Each
 * builder writes key=value fields, each closed by a separator byte, into a buffer and hands the
 * bytes to Message, which adds the header and a trailing check byte. The readers reverse this:
 * Message.getMessageData strips the framing, and each value is cut from the text between its key
 * and the next ';'. The three-byte command codes at the end are used both to build requests and to
 * recognise replies.
 */
package pro.renbevia.module.banking.ingenico.bposlight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;

public class IngenicoUtils {

    public byte[] purchase(int amount, int currency, String MID) {
        byte[] sep = new byte[]{0x3B};
        // %02d zero-pads to at least two digits, so 5 becomes "05" while 1250 stays "1250".
        String amounts = String.format("%02d",amount);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // getBytes("ASCII") declares UnsupportedEncodingException, a subclass of IOException,
            // so the one catch covers it as well as the buffer writes.
            byte[] command = "REQ=".getBytes("ASCII"); // PURCHASE COMMAND
            baos.write(command); // REQ=PUR
            baos.write(PUR);
            baos.write(sep);
            command = "AMOUNT=".getBytes("ASCII");
            baos.write(command);
            command = amounts.getBytes("ASCII");
            baos.write(command);
            baos.write(sep);
            command = "MID=".getBytes("ASCII");
            baos.write(command);
            baos.write(MID.getBytes());
            baos.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Framing happens after the catch, so a failure part-way still returns a framed packet
        // holding whatever was written before it.
        Message msg = new Message(baos.toByteArray());
        return msg.getMessage();
    }

    /**
     * Same layout as purchase, with INVOICE= in place of AMOUNT= and the CAN code as the request;
     * the invoice is written in plain decimal without padding.
     */
    public byte[] Void(int invoice, String MID) {
        String inv = String.valueOf(invoice);
        byte[] sep = new byte[]{0x3B};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] command = "REQ=".getBytes("ASCII");
            baos.write(command); // REQ=CAN
            baos.write(CAN);
            baos.write(sep);
            command = "INVOICE=".getBytes("ASCII");
            baos.write(command);
            command = inv.getBytes("ASCII");
            baos.write(command);
            baos.write(sep);
            command = "MID=".getBytes("ASCII");
            baos.write(command);
            baos.write(MID.getBytes());
            baos.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Message msg = new Message(baos.toByteArray());
        return msg.getMessage();
    }

    /**
     * Unlike the other builders, this one writes no MID field.
     */
    public byte[] confirm(int invoice) {
        String inv = String.valueOf(invoice);
        byte[] sep = new byte[]{0x3B};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] command = "REQ=".getBytes("ASCII");
            baos.write(command); // REQ=CON
            baos.write(CON);
            baos.write(sep);
            command = "INVOICE=".getBytes("ASCII");
            baos.write(command);
            command = inv.getBytes("ASCII");
            baos.write(command);
            baos.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Message msg = new Message(baos.toByteArray());
        return msg.getMessage();
    }

    public byte[] closeShift(String MID) {
        byte[] sep = new byte[]{0x3B};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] command = "REQ=".getBytes("ASCII");
            baos.write(command); // REQ=SET
            baos.write(SET);
            baos.write(sep);
            command = "MID=".getBytes("ASCII");
            baos.write(command);
            baos.write(MID.getBytes());
            baos.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Message msg = new Message(baos.toByteArray());
        return msg.getMessage();
    }


    /**
     * Input shorter than 15 bytes, or any exception while parsing, returns -1.
     */
    public int getInvoice(byte[] msg) {
        String str;
        try {
            if (msg != null && msg.length >= 15) {
                Message m = new Message();
                str = m.getMessageData(msg);
                // 8 is the length of "INVOICE=", so st lands on the first character of the value.
                int st = str.indexOf("INVOICE=") + 8;
                int en = str.indexOf(";", st);
                String data = str.substring(st, en);
                return Integer.parseInt(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Starts from a fresh ResultData, so an absent tag leaves its field null; if an exception is
     * thrown, the object is still returned with the fields set before it.
     */
    public ResultData getResultData(byte[] msg) {
        ResultData res = new ResultData();
        String str;
        try {
            Message m = new Message();
            str = m.getMessageData(msg);
            res.setMerchantID(getTagValue("MID=", str));
            res.setTerminalID(getTagValue("TID=", str));
            res.setCardNumber(getTagValue("PAN=", str));
            res.setAuthorizationCode(getTagValue("AUTH=", str));
            res.setIsSignature("1".equals(getTagValue("SIGN=", str)));
            res.setRrn(getTagValue("RRN=", str));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * For "MID=123;TID=9;" and the tag "TID=", i is 8, s is 12 and e is 13, giving "9"; a tag that
     * does not occur gives null.
     */
    private String getTagValue(String tag, String str) {
        int i = str.indexOf(tag);
        if (i < 0)
            return null;
        int s = i + tag.length();
        int e = str.indexOf(";", s);
        return str.substring(s, e);
    }

    /**
     * Offsets 7 to 9 skip the three framing bytes and four more payload bytes, which is where this
     * class's builders put the request code after "REQ=". The method returns the shared constant
     * itself rather than a copy, so callers can compare by reference; any other code, or input
     * under 10 bytes, gives null.
     */
    public byte[] getResultCommand(byte[] msg) {
        if (msg != null && msg.length >= 10) {
            byte[] cmd = new byte[3];
            cmd[0] = msg[7];
            cmd[1] = msg[8];
            cmd[2] = msg[9];
            if (Arrays.equals(cmd, PUR))
                return PUR;
            if (Arrays.equals(cmd, REF))
                return REF;
            if (Arrays.equals(cmd, SMS))
                return SMS;
        }
        return null;
    }

    /**
     * Reads bytes 1 and 2 as a big-endian short, which is ByteBuffer's default order and matches
     * how Message.getMessage writes the length, so 0x01 0x2C gives 300.
     */
    public short getMessageLength(byte[] msg){
        if(msg!=null&&msg.length>=3){
            byte[] ar = new byte[2];
            ar[0] = msg[1];
            ar[1] = msg[2];
            ByteBuffer bb = ByteBuffer.wrap(ar);
            return bb.getShort();
        }
        return -1;
    }

    public int getResultCode(byte[] msg) {
        String str;
        try {
            if (msg != null && msg.length >= 15) {
                Message m = new Message();
                str = m.getMessageData(msg);
                // 3 is the length of "RC=", and the rest follows the same scheme as getInvoice.
                int st = str.indexOf("RC=") + 3;
                int en = str.indexOf(";", st);
                String data = str.substring(st, en);
                return Integer.parseInt(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps a negative byte to 0–255 before it is split into nibbles, so
            // byte -81 (175) becomes "AF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static final byte sep = 0x3B;
    /**
     * Each code is exactly three bytes, the width getResultCommand copies and compares.
     */
    public final static byte[] PUR = { 0x50, 0x55, 0x52 };//3
    public final static byte[] REF = { 0x52, 0x45, 0x46 };//3
    public final static byte[] SMS = { 0x53, 0x4D, 0x53 };//3
    private final static byte[] CAN = { 0x43,0x41, 0x4E };//3
    private final static byte[] SET = { 0x53, 0x45, 0x54 };//3
    private final static byte[] CON = { 0x43, 0x4F, 0x4E };//3
}
