/*
 * Builds request frames for a card payment terminal and pulls fields back out of its replies. Each
 * request builder writes a three-byte command code, a two-character message type, the first_sep
 * byte and then sep-delimited fields into a buffer. It then passes that body to Message and
 * returns what getMessage produces. The reply parsers find a field by counting sep bytes from the
 * start of the frame, so builders, parsers and the terminal must agree on field order. Parse
 * failures are logged and come back as null, -1 or a partly filled ResultData rather than being
 * thrown.
 */
package pro.renbevia.module.banking.verifone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;

public class VerifoneUtils {

    /**
     * ACK and NAK are only compared against the first byte of a reply in getResultType and are
     * never written into a request.
     */
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    /**
     * first_sep closes the command-and-type header; getResultCode reads the result code from just
     * after the first occurrence of this byte up to the next sep.
     */
    public static final byte first_sep = 0x2E;
    /**
     * Every field boundary is a sep byte, and the parsers index fields by how many sep bytes
     * precede them, so adding or dropping one field shifts every later index.
     */
    public static final byte sep = 0x1C;

    /**
     * A command code fills the first three bytes of a request body; in replies, getResultCommand
     * compares bytes 1 to 3 against these arrays.
     */
    public static final byte[] PUR = new byte[] {0x50, 0x55, 0x52};
    public static final byte[] REF = new byte[] {0x52, 0x45, 0x46};
    public static final byte[] ECH = new byte[] {0x45, 0x43, 0x48};
    public static final byte[] SMS = new byte[] {0x53, 0x4D, 0x53};
    public static final byte[] STL = new byte[] {0x53, 0x54, 0x4C};
    /**
     * SLR holds the same three bytes as STL, and closeShift writes SLR.
     */
    public static final byte[] SLR = new byte[] {0x53, 0x54, 0x4C};

    /**
     * Every catch block below prints the stack trace and then logs only e.toString() here.
     */
    Logger log = LoggerFactory.getLogger(VerifoneUtils.class);

    /**
     * getResultData reads this at each separator, comparing it case-insensitively with "x990" to
     * choose the receipt layout; a null model makes toLowerCase throw there, and the catch returns
     * an empty ResultData.
     */
    private String model = "";

    public VerifoneUtils(String model) {
        this.model = model;
    }

    /**
     * The sale request ends up with 18 sep bytes: the amount follows the 2nd, paypadId the 4th and
     * the shift number the 10th, and the other slots hold fixed 0x30 fillers or stay empty.
     */
    public byte[] purchase(int amount, int paypadId, int shiftNumber) {
        // Zero-padded to 12 characters: 1500 becomes "000000001500", and a negative value keeps
        // its sign inside the width, so -5 becomes "-00000000005".
        String am = String.format("%012d", amount);
        // Padded to at least two digits, so 3 becomes "03", while 123 stays "123" and widens its
        // field.
        String sn = String.format("%02d", shiftNumber);
        ByteArrayOutputStream msgData = new ByteArrayOutputStream();
        try {
            msgData.write(PUR);
            // getBytes with a charset name can throw UnsupportedEncodingException, which is the
            // checked IOException the catch handles; on failure, the bytes written so far are
            // still framed and returned.
            msgData.write("10".getBytes("ASCII"));
            msgData.write(first_sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write("0".getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(am.getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30,
                    (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            // paypadId is written without padding, so its field length follows its digit count: 7
            // gives one byte, 1234 gives four.
            msgData.write(String.valueOf(paypadId).getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30});
            // Four separators in a row leave three empty fields between the six-byte filler and
            // the three-byte filler.
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write(sn.getBytes("ASCII"));
            // These eight separators close the shift-number field and add seven empty fields,
            // bringing the total to 18.
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        // Only the body is handed to Message, and the array from getMessage, not the raw buffer,
        // is what this method returns.
        Message msg = new Message(msgData.toByteArray());
        return msg.getMessage();
    }

    /**
     * Sends message type "13" under the sale command with a single empty field, since first_sep is
     * followed directly by sep.
     */
    public byte[] endPurchase() {
        ByteArrayOutputStream msgData = new ByteArrayOutputStream();
        try {
            msgData.write(PUR);
            msgData.write("13".getBytes("ASCII"));
            msgData.write(first_sep);
            msgData.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        Message msg = new Message(msgData.toByteArray());
        return msg.getMessage();
    }

    /**
     * Matches purchase up to the shift number after the 10th separator; billId then sits between
     * the 13th and 14th separators, and the body ends with 15. A null billId throws
     * NullPointerException from getBytes, which this IOException catch does not handle.
     */
    public byte[] refund(int amount, int paypadId, int shiftNumber, String billId) {
        String am = String.format("%012d", amount);
        String sn = String.format("%02d", shiftNumber);
        ByteArrayOutputStream msgData = new ByteArrayOutputStream();
        try {
            msgData.write(REF);
            msgData.write("10".getBytes("ASCII"));
            msgData.write(first_sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write("0".getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(am.getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30,
                    (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write(String.valueOf(paypadId).getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(new byte[]{(byte) 0x30, (byte) 0x30, (byte) 0x30});
            msgData.write(sep);
            msgData.write(sn.getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(sep);
            msgData.write(billId.getBytes("ASCII"));
            msgData.write(sep);
            msgData.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        Message msg = new Message(msgData.toByteArray());
        return msg.getMessage();
    }

    /**
     * Same shape as endPurchase, but with the refund command code.
     */
    public byte[] endRefund() {
        ByteArrayOutputStream msgData = new ByteArrayOutputStream();
        try {
            msgData.write(REF);
            msgData.write("13".getBytes("ASCII"));
            msgData.write(first_sep);
            msgData.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        Message msg = new Message(msgData.toByteArray());
        return msg.getMessage();
    }

    /**
     * The merchant number goes straight after first_sep rather than after a sep, padded to two
     * digits, so 5 becomes "05"; it is also printed to standard output.
     */
    public byte[] closeShift(int merchantId) {
        String merchantID = String.format("%02d", merchantId);
        System.out.println("merchantId: " + merchantID);
        ByteArrayOutputStream msgData = new ByteArrayOutputStream();
        try {
            msgData.write(SLR);
            msgData.write("10".getBytes("ASCII"));
            msgData.write(first_sep);
            msgData.write(merchantID.getBytes("ASCII"));
            msgData.write(sep);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        Message msg = new Message(msgData.toByteArray());
        return msg.getMessage();
    }

    /**
     * Byte 0 is skipped and bytes 1 to 3 are compared. The static constant itself is returned, not
     * a copy, so callers can test the result with ==. Any other code, ECH and STL included, gives
     * null, as does a reply shorter than 4 bytes.
     */
    public byte[] getResultCommand(byte[] msg) {
        if ((msg != null) && (msg.length >= 4)) {
            byte[] code = new byte[] {msg[1], msg[2], msg[3]};
            if (Arrays.equals(code, PUR)) {
                return PUR;
            } else if (Arrays.equals(code, REF)) {
                return REF;
            } else if (Arrays.equals(code, SMS)) {
                return SMS;
            }
        }
        return null;
    }

    //Получение RRN документа
    public String getRNN(byte[] data) {
        try {
            // Returns the 12 bytes after the 11th separator as ASCII, a fixed length unlike
            // getResultData, which stops the RRN at the next separator. If fewer than 12 bytes
            // follow, copyOfRange pads with zero bytes; with fewer than 11 separators, the result
            // is null.
            if ((data != null) && (data.length >= 5)) {
                int i = 0;
                int j = 0;
                while (i < data.length) {
                    if (data[i] == sep) {
                        j++;
                    }
                    // j changes only on a sep byte, so this first holds at the index of the 11th
                    // separator, and the method returns there.
                    if (j == 11) {
                        return new String(Arrays.copyOfRange(data, i + 1, i + 13), "ASCII");
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return null;
    }

    //Получение текста чека из message
    public String getReceipt(byte[] data, String model) {
        try {
            int i = 0, j = 0;
            // This uses the model argument, not the field; a null argument throws
            // NullPointerException here, which the catch turns into null.
            if (model.toLowerCase().equals("x990")) {
                if ((data != null) && (data.length >= 5)) {
                    while (i < data.length) {
                        if (data[i] == sep) {
                            j++;
                        }
                        // For x990, the receipt is the field between the 16th and 17th separators,
                        // and the result is null when no 17th separator follows.
                        if (j == 16) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    return new String(Arrays.copyOfRange(data, i + 1, k), "cp1251");
                                }
                                k++;
                            }
                            return null;
                        }
                        i++;
                    }
                }
            } else {
                if ((data != null) && (data.length >= 5)) {
                    while (i < data.length) {
                        if (data[i] == sep) {
                            j++;
                        }
                        if (j == 15) {
                            // Other models take everything after the 15th separator except the
                            // last two bytes: with that separator at index 100 in a 130-byte
                            // reply, bytes 101 to 127 are kept. If at most one byte follows it,
                            // copyOfRange throws IllegalArgumentException, and the result is null.
                            return new String(Arrays.copyOfRange(data, i + 1, data.length - 2), "cp1251");
                        }
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return null;
    }

    //Получение идентификатора мерчанта
    public String getMerchantId(byte[] data) {
        try {
            // Returns the text between the 9th and 10th separators, decoded as cp1251, which is
            // the same slice getResultData stores as the merchant ID; the result is null if either
            // separator is missing.
            if ((data != null) && (data.length >= 5)) {
                int i = 0;
                int j = 0;
                while (i < data.length) {
                    if (data[i] == sep) {
                        j++;
                    }
                    if (j == 9) {
                        int k = i + 1;
                        while (k < data.length) {
                            if (data[k] == sep) {
                                return new String(Arrays.copyOfRange(data, i + 1, k), "cp1251");
                            }
                            k++;
                        }
                        return null;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return null;
    }


    //Получение сообщения от терминала
    public String getResultSMSMessage(byte[] data) {
        try {
            // Only the first separator is used: the text up to the second separator is returned,
            // and if no second separator exists, the result is null without any further search.
            if ((data != null) && (data.length >= 7)) {
                int i = 0;
                while (i < data.length) {
                    if (data[i] == sep) {
                        int k = i + 1;
                        while (k < data.length) {
                            if (data[k] == sep) {
                                return new String(Arrays.copyOfRange(data, i + 1, k), "cp1251");
                            }
                            k++;
                        }
                        return null;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return null;
    }

    //Получение кода результата операции
    public int getResultCode(byte[] data) {
        try {
            // Parses the characters between the first first_sep and the following sep, so "00"
            // gives 0. Empty or non-numeric text throws NumberFormatException and yields -1, the
            // same value as a missing field.
            if ((data != null) && (data.length >= 7)) {
                int i = 0;
                while (i < data.length) {
                    if (data[i] == first_sep) {
                        int k = i + 1;
                        while (k < data.length) {
                            if (data[k] == sep) {
                                String resultCode = new String(Arrays.copyOfRange(data, i + 1, k), "ASCII");
                                return Integer.parseInt(resultCode);
                            }
                            k++;
                        }
                        return -1;
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return -1;
    }

    public int getMessageType(byte[] data) {
        try {
            if ((data != null) && (data.length >= 7)) {
                // Reads fixed offsets 4 and 5, whatever the separators. In a reply whose bytes 1
                // to 3 hold the command code, as getResultCommand assumes, these are the next two
                // characters, so "10" gives 10, and non-digits give -1.
                byte[] resCode = new byte[]{data[4], data[5]};
                return Integer.parseInt(new String(resCode, "ASCII"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return -1;
    }

    //Получение типа ответа (ACK || NACK)
    public byte getResultType(byte[] msg) {
        // Only byte 0 is checked; null, empty input and any other first byte all return 0x00, so a
        // missing reply and an unrecognised one look the same.
        if ((msg != null) && (msg.length >= 1)) {
            if (msg[0] == ACK) {
                return ACK;
            } else if (msg[0] == NAK) {
                return NAK;
            }
        }
        return 0x00;
    }

    //parse result purchase
    public ResultData getResultData(byte[] data) {
        // The object starts empty, and each setter runs only once its field's closing separator is
        // found, so a short reply or a caught exception returns it partly filled.
        ResultData loyaltyCard = new ResultData();
        try {
            if ((data != null) && (data.length >= 5)) {
                int i = 0;
                int j = 0;
                // This is a single pass: j counts separators, and the field checks run only on a
                // separator byte whose number matches. Each inner k loop just looks for the
                // closing separator before the outer scan resumes at i+1.
                while (i < data.length) {
                    if (data[i] == sep) {
                        j++;
                        // The card number is the field between the 5th and 6th separators.
                        if (j == 5) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    byte[] cardNumber = Arrays.copyOfRange(data, i + 1, k);
                                    String cardNumberStr = new String(cardNumber, "ASCII");
                                    loyaltyCard.setCardNumber(cardNumberStr);
                                    break;
                                }
                                k++;
                            }
                        }
                        if (j == 8) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    // Invoice and authorization code use fixed offsets after the
                                    // 8th separator: invoice covers bytes i+1 to i+7, and the code
                                    // covers i+7 to i+13. The closing separator at k only has to
                                    // exist and does not bound either range.
                                    byte[] invoice = Arrays.copyOfRange(data, i + 1, i + 8);
                                    String invoiceStr = new String(invoice, "ASCII");
                                    loyaltyCard.setInvoice(invoiceStr);

                                    byte[] codeAvt = Arrays.copyOfRange(data, i + 7, i + 14);
                                    String codeAvtStr = new String(codeAvt, "ASCII");
                                    loyaltyCard.setAuthorizationCode(codeAvtStr);
                                    break;
                                }
                                k++;
                            }
                        }
                        // This slice matches what getMerchantId returns.
                        if (j == 9) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    byte[] MerchantID = Arrays.copyOfRange(data, i + 1, k);
                                    String merchantIdStr = new String(MerchantID, "cp1251");
                                    loyaltyCard.setMerchantID(merchantIdStr);
                                    break;
                                }
                                k++;
                            }
                        }
                        if (j == 10) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    // The signature flag is the single byte at i+9 after the 10th
                                    // separator; it is true only when that byte decodes to the
                                    // string "1".
                                    byte[] isSignatureStr = Arrays.copyOfRange(data, i + 9, i + 10);
                                    String isSignatureS = new String(isSignatureStr, "ASCII");
                                    loyaltyCard.setIsSignature(isSignatureS.equals("1"));
                                    break;
                                }
                                k++;
                            }
                        }
                        if (j == 11) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    // The RRN here runs up to the next separator instead of the
                                    // fixed 12 bytes that getRNN takes.
                                    byte[] rrn = Arrays.copyOfRange(data, i + 1, k);
                                    String rrnStr = new String(rrn, "ASCII");
                                    loyaltyCard.setRrn(rrnStr);
                                    break;
                                }
                                k++;
                            }
                        }
                        // The terminal ID is the field between the 13th and 14th separators.
                        if (j == 13) {
                            int k = i + 1;
                            while (k < data.length) {
                                if (data[k] == sep) {
                                    byte[] terminalID = Arrays.copyOfRange(data, i + 1, k);
                                    String terminalIDStr = new String(terminalID, "ASCII");
                                    loyaltyCard.setTerminalID(terminalIDStr);
                                    break;
                                }
                                k++;
                            }
                        }
                        // The instance model is read here, unlike getReceipt, which takes model as
                        // an argument.
                        if (model.toLowerCase().equals("x990")) {
                            if (j == 16) {
                                int k = i + 1;
                                while (k < data.length) {
                                    if (data[k] == sep) {
                                        byte[] receipt = Arrays.copyOfRange(data, i + 1, k);
                                        String receiptS = new String(receipt, "cp1251");
                                        loyaltyCard.setReceipt(receiptS);
                                        break;
                                    }
                                    k++;
                                }
                            }
                        } else {
                            // For non-x990 models, the receipt is the rest of the frame minus its
                            // last two bytes, and the break ends the outer scan, so nothing after
                            // the 15th separator is read. If at most one byte follows that
                            // separator, copyOfRange throws, and the earlier fields stay set.
                            if (j == 15) {
                                byte[] receipt = Arrays.copyOfRange(data, i + 1, data.length - 2);
                                String receiptS = new String(receipt, "cp1251");
                                loyaltyCard.setReceipt(receiptS);
                                break;
                            }
                        }
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return loyaltyCard;
    }
}
