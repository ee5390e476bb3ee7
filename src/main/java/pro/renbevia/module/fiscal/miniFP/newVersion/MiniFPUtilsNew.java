/*
 * Builds binary request messages for sales, payments, discounts, cashier and report operations,
 * and reads fields out of binary replies. Each builder lays out a payload in a
 * ByteArrayOutputStream, turning numbers into little-endian bytes and text into cp1251 bytes
 * through the private converters. It then passes a two-byte command code and the payload to
 * Message and returns that object's getMessage bytes. The reply readers treat byte 0 as the reply
 * type, bytes 1 and 2 as a little-endian size and bytes 3 and 4 as the command code. Later fixed
 * offsets hold error codes, status fields or X1 totals. No method reads or changes an instance
 * field, so builders and readers can be called in any order.
 */
package pro.renbevia.module.fiscal.miniFP.newVersion;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import pro.renbevia.module.fiscal.miniFP.Message;
import pro.renbevia.module.fiscal.miniFP.model.GetStatusCommandResult;
import pro.renbevia.module.fiscal.miniFP.model.JsonObject;
import pro.renbevia.module.fiscal.miniFP.model.X1ShortCommandResult;

public class MiniFPUtilsNew {
    //============ Commands ============

    public static final byte[] PRINT_COMMENT_COMMAND = new byte[]{0x4F, 0x35};
    /**
     * Two-byte command codes that Message places in each request and that getResultCommand matches
     * at reply offsets 3 and 4. Some pairs are shared by several constants, and requests that
     * share a pair differ only in their payload: openSellCheck sends 0x00 and openReturnCheck
     * sends 0x01.
     */
    public static final byte[] CASH_INCOME_COMMAND = new byte[]{0x4F, 0x36};
    public static final byte[] CASH_OUTCOME_COMMAND = new byte[]{0x4F, 0x36};
    public static final byte[] X_REPORT_COMMAND = new byte[]{0x4F, 0x43};
    public static final byte[] Z_REPORT_COMMAND = new byte[]{0x4F, 0x43};
    public static final byte[] _111_REPORT_COMMAND = new byte[]{0x4F, 0x43};
    public static final byte[] REGISTER_CASHIER_COMMAND = new byte[]{0x4F, 0x42};
    public static final byte[] OPEN_SELL_CHECK_COMMAND = new byte[]{0x4F, 0x38};
    public static final byte[] OPEN_RETURN_CHECK_COMMAND = new byte[]{0x4F, 0x38};
    public static final byte[] REGISTER_PRODUCT_COMMAND = new byte[]{0x33, 0x30};
    public static final byte[] DELETE_PRODUCT_COMMAND = new byte[]{0x33, 0x31};
    public static final byte[] ADD_PRODUCT_COMMAND = new byte[]{0x4F, 0x31};
    public static final byte[] DISCOUNT_COMMAND = new byte[]{0x4F, 0x33};
    public static final byte[] DEFERRED_DISCOUNT_COMMAND = new byte[]{0x4F, 0x37};
    public static final byte[] VIEW_DEFERRED_DISCOUNT_COMMAND = new byte[]{0x4F, 0x39};
    public static final byte[] PERFORM_DEFERRED_DISCOUNT_COMMAND = new byte[]{0x4F, 0x30};
    public static final byte[] PAYMENT_COMMAND = new byte[]{0x4F, 0x32};
    public static final byte[] CANCEL_COMMAND = new byte[]{0x4F, 0x34};
    public static final byte[] WRITE_SETTINGS_COMMAND = new byte[]{0x30, 0x30};
    public static final byte[] OPEN_CASH_DRAWER_COMMAND = new byte[]{0x44, 0x4F};
    public static final byte[] X1_SHORT_COMMAND = new byte[]{0x37, 0x30};
    public static final byte[] GET_STATUS_COMMAND = new byte[]{0x47, 0x53};
    public static final byte[] EXCISE_STAMP_COMMAND = new byte[]{0x45, 0x35};


    /**
     * Result kinds returned by getResultType, which maps a reply's first byte onto them and
     * returns -1 for any byte it does not know.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_IN_PROCESS = 3;
    public static final int RESULT_OK_NOT_ALL = 4;
    public static final int RESULT_HARDWARE_ERROR = 4;

    /**
     * Names returned by getResultCommandName, which maps several command codes onto one shared
     * name, such as both cash codes onto CASH_INCOME_OUTCOME.
     */
    public static final String PRINT_COMMENT = "PRINT_COMMENT";
    public static final String CASH_INCOME_OUTCOME = "CASH_INCOME_OUTCOME";
    public static final String X_Z_111_REPORT = "X_Z_REPORT";
    public static final String REGISTER_CASHIER = "REGISTER_CASHIER";
    public static final String OPEN_SELL_RETURN_CHECK = "OPEN_SELL_RETURN_CHECK";
    public static final String REGISTER_PRODUCT = "REGISTER_PRODUCT";
    public static final String DELETE_PRODUCT = "DELETE_PRODUCT";
    public static final String ADD_PRODUCT = "ADD_PRODUCT";
    public static final String DISCOUNT = "DISCOUNT";
    public static final String DEFERRED_DISCOUNT = "DEFERRED_DISCOUNT";
    public static final String PERFORM_DEFERRED_DISCOUNT = "PERFORM_DEFERRED_DISCOUNT";
    public static final String VIEW_DEFERRED_DISCOUNT = "VIEW_DEFERRED_DISCOUNT";
    public static final String PAYMENT = "PAYMENT";
    public static final String CANCEL = "CANCEL";
    public static final String WRITE_SETTINGS = "CANCEL";
    public static final String OPEN_CASH_DRAWER = "OPEN_CASH_DRAWER";
    public static final String X1_SHORT = "X1_SHORT";
    public static final String GET_STATUS = "GET_STATUS";


    // ================ Public Methods =================

    private Gson gson = new Gson();

    public byte[] X1Short() {
        int c = Integer.parseInt("00000000", 2);
        return new Message(X1_SHORT_COMMAND).getMessage();
    }

    public byte[] openCashDrawer() {
        return new Message(OPEN_CASH_DRAWER_COMMAND).getMessage();
    }

    /**
     * Sends a settings write with a 32-byte payload. It holds the selector 3 and the zero-based
     * cashier index, each as a 4-byte little-endian int, then the name in cp1251, cut or
     * zero-padded to 24 bytes. For cashierNumber 1 the index bytes are 00 00 00 00; passing 0
     * gives -1, which is written as FF FF FF FF.
     */
    public byte[] setCashierName(String cashierName, int cashierNumber) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] command = intToByteArray(0x03);
        byte[] cashier = intToByteArray(cashierNumber - 1);
        byte[] name = stringToByteArray(cashierName, 24);

        // The catch exists because write(byte[]) is declared to throw IOException; the bytes only
        // go into memory here.
        try {
            outputStream.write(command);
            outputStream.write(cashier);
            outputStream.write(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(WRITE_SETTINGS_COMMAND, outputStream.toByteArray())).getMessage();
    }

    public byte[] cancel() {
        return new Message(CANCEL_COMMAND).getMessage();
    }

    /**
     * The payload is a one-byte length of the cp1251 text, a zero flags byte, then the text. The
     * length is the encoded byte count cast to byte, so 300 bytes of text are announced as 44
     * while all 300 bytes are still written.
     */
    public byte[] printComment(String comment) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Stays empty if cp1251 is unavailable, so the request then carries count 0 and no text.
        byte[] str = new byte[]{};
        try {
            str = comment.getBytes("cp1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte count = (byte) str.length;
        byte flags = (byte) Integer.parseInt("00000000", 2);
        try {
            outputStream.write(count);
            outputStream.write(flags);
            outputStream.write(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(PRINT_COMMENT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * The payload is the single selector byte 0x00; the empty array write adds nothing. The other
     * report builders reuse the same command code with different selectors.
     */
    public byte[] pirntX(int cashierNumber) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(0x00);
            outputStream.write(new byte[]{});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(X_REPORT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * Nine-byte payload: selector 0x0A, then 1 and 999999 as 4-byte little-endian ints; 999999 is
     * written as 3F 42 0F 00.
     */
    public byte[] pirntX3(int cashierNumber) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(0x0A);
            outputStream.write(new byte[]{});
            outputStream.write(intToByteArray(0x01));
            outputStream.write(intToByteArray(999999));


        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(X_REPORT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * The payload is the selector byte 0x01 under the shared report code.
     */
    public byte[] pirntZ(int cashierNumber) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(0x01);
            outputStream.write(new byte[]{});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(Z_REPORT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * Nine-byte payload: selector 0x17, then regNumber written twice as a 4-byte little-endian
     * int.
     */
    public byte[] print111(int reportType, int regNumber) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(0x17);
            outputStream.write(new byte[]{});
            outputStream.write(intToByteArray(regNumber));
            outputStream.write(intToByteArray(regNumber));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(_111_REPORT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * One-byte payload: 0x00 when isShort, 0x01 otherwise. No try block is needed because
     * ByteArrayOutputStream.write(int) declares no IOException.
     */
    public byte[] getStatus(boolean isShort) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte onlyShortStatus = (byte) (isShort ? 0x00 : 0x01);
        outputStream.write(onlyShortStatus);
        return (new Message(GET_STATUS_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * Six-byte payload: a sign byte of 0, then the sum in five little-endian bytes from
     * longTo5BytesArray. cashOutcome differs only in the sign byte.
     */
    public byte[] cashIncome(long cashSum) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] comment = "default comment".getBytes();
        byte signMask = (byte) Integer.parseInt("00000000", 2);
        byte[] sum = longTo5BytesArray(cashSum);
        try {
            outputStream.write(signMask);

            outputStream.write(sum);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(CASH_INCOME_COMMAND, outputStream.toByteArray())).getMessage();
    }

    public byte[] cashOutcome(long cashSum) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] comment = "default comment".getBytes();
        // Binary 10000000 is 128, which casts to byte -128 and is written as 0x80.
        byte signMask = (byte) Integer.parseInt("10000000", 2);
        byte[] sum = longTo5BytesArray(cashSum);
        try {
            outputStream.write(signMask);
            outputStream.write(sum);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(CASH_OUTCOME_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * Five-byte payload: the cashier number cut to its low byte (256 becomes 0), then the password
     * as a 4-byte little-endian int.
     */
    public byte[] registerCashier(int cashierNumber, int cashierPassword) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte number = (byte) cashierNumber;
        byte[] password = intToByteArray(cashierPassword);
        try {
            outputStream.write(number);
            outputStream.write(password);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(REGISTER_CASHIER_COMMAND, outputStream.toByteArray())).getMessage();
    }


    public byte[] openSellCheck() {
        return new Message(OPEN_SELL_CHECK_COMMAND, new byte[]{0x00}).getMessage();
    }

    public byte[] openReturnCheck() {
        return new Message(OPEN_RETURN_CHECK_COMMAND, new byte[]{0x01}).getMessage();
    }


    /**
     * Builds a 70-byte record with all numbers little-endian: barcode (4 bytes), flags, a zero
     * byte, price (4), the number parsed from vatTypeCode (8), the name field (48) and amount (4).
     * A vatTypeCode that fails to parse, null included, is sent as 0.
     */
    public byte[] registerProduct(int barcode, int goodsGroup, boolean hasLimit, int price, String vatTypeCode, String productName, int amount, String exciseCode) {

        byte[] barCode = intToByteArray(barcode);

        int priceInt;
        try {
            priceInt = Integer.parseInt(vatTypeCode);
        } catch (Exception e) {
            priceInt = 0;
        }

        String vat = "101";
        // The goods group becomes the low three flag bits, left-padded to three binary digits: 5
        // gives 101, and 2 gives 10, which becomes 010. Groups outside 0..7 keep the default 101.
        if (goodsGroup >= 0 && goodsGroup <= 7) {
            vat = Integer.toString(goodsGroup, 2);
            if (vat.length() == 1) vat = "00" + vat;
            else if (vat.length() == 2) vat = "0" + vat;
        }


        // The flags read 0100, then the limit bit, then the group bits: hasLimit true with group 5
        // gives 01001101, which is 0x4D.
        String registerFlagsWithVat = "0100" + Integer.toString(hasLimit ? 1 : 0) + vat;
        byte flags = (byte) Integer.parseInt(registerFlagsWithVat, 2);

        byte[] count = intToByteArray(price);
        byte[] cost = longToByteArray(priceInt);
        // The excise code is put before the product name, and the pair is cut or zero-padded to 48
        // cp1251 bytes, so a longer excise code leaves less room for the name. A null exciseCode
        // is joined as the text null.
        byte[] name = stringToByteArray(exciseCode + productName, 48);
        byte[] discount = intToByteArray(amount);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte zero = 0;

        try {
            outputStream.write(barCode);
            outputStream.write(flags);
            outputStream.write(zero);
            outputStream.write(count);
            outputStream.write(cost);
            outputStream.write(name);
            outputStream.write(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (new Message(REGISTER_PRODUCT_COMMAND, outputStream.toByteArray())).getMessage();
    }


    /**
     * The payload is one zero byte.
     */
    public byte[] deleteProducts() {
        byte signMask = (byte) Integer.parseInt("00000000", 2);
        return new Message(DELETE_PRODUCT_COMMAND, new byte[]{signMask}).getMessage();
    }


    /**
     * Nine-byte payload: a zero flags byte, then price and barcode as 4-byte little-endian ints,
     * in that order.
     */
    public byte[] addProduct(int barcode, int price, int count) {
        byte flags = (byte) Integer.parseInt("00000000", 2);
        byte[] productCount = intToByteArray(price);
        byte[] code = intToByteArray(barcode);
        byte[] discount = intToByteArray(count);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(flags);
            outputStream.write(productCount);
            outputStream.write(code);
        } catch (IOException e) {
            e.printStackTrace();
        }


        return (new Message(ADD_PRODUCT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * The payload is a flags byte and the sum in five little-endian bytes. Only when pay2 is not
     * -1 does pay2 follow as eight little-endian bytes. The top flag bit is set exactly when that
     * second sum is appended, and the low three bits carry paymentType. Types outside 0..7 fall
     * back to 000.
     */
    public byte[] payment(int paymentType, long paymentSum, long pay2) {
        String pType = "000";
        if (paymentType >= 0 && paymentType <= 7) {
            // String.format pads the binary digits to three characters with spaces, which replace
            // turns into zeros: type 3 gives 11, then " 11", then 011.
            pType = String.format("%3s", Integer.toString(paymentType, 2)).replace(' ', '0');
        }

        int flag = 0x30;
        byte[] secondSum = new byte[]{};
        if (pay2 != -1) {
            flag = 0x31;
            secondSum = longToByteArray(pay2);
        }

        // The flag is used as the character '0' or '1' to form an eight-digit binary string. Type
        // 2 without pay2 gives 00000010, which is 2. With pay2 it gives 10000010, which parses to
        // 130 and is written as byte 0x82.
        String flagWithVat = Character.toString((char) flag) + "0000" + pType;

        byte flags = (byte) Integer.parseInt(flagWithVat, 2);
        byte[] sum = longTo5BytesArray(paymentSum);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(flags);
            outputStream.write(sum);
            outputStream.write(secondSum);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (new Message(PAYMENT_COMMAND, outputStream.toByteArray())).getMessage();
    }


    /**
     * The payload is a flags byte and the sum in five little-endian bytes, followed by seven
     * records. Each record is a tag byte (1 to 7 in order), a one-byte length and the data. The
     * first record carries rrn as eight little-endian bytes. The rest carry the payment system,
     * bank name, terminal number, TTN, card number and authorization code in cp1251. paymentData
     * and TTN must not be null; TTN, unlike the paymentData strings, is not replaced by an empty
     * string.
     */
    public byte[] paymentByCardNewProtocol(int paymentType, long paymentSum, JsonObject.Payment paymentData, String TTN) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Each null text field becomes an empty string, which gives a record with length 0 and no
        // data bytes.
        String paymentSystem = "";
        if (paymentData.paymentSystem != null) {
            paymentSystem = paymentData.paymentSystem;
        }
        String bankName = "";
        if (paymentData.bankName != null) {
            bankName = paymentData.bankName;
        }
        String numberTerminal = "";
        if (paymentData.numberTerminal != null) {
            numberTerminal = paymentData.numberTerminal;
        }
        String numberCard = "";
        if (paymentData.numberCard != null) {
            numberCard = paymentData.numberCard;
        }
        String authorizationCode = "";
        if (paymentData.authorizationCode != null) {
            authorizationCode = paymentData.authorizationCode;
        }
        // An rrn of -1 leaves the top flag bit clear, and it is still written into the first
        // record as eight FF bytes.
        long rrn = paymentData.rrn;
        int flagRRN = 48;
        String pType = "000";
        if (paymentType >= 0 && paymentType <= 7) {
            pType = "0" + Integer.toString(paymentType, 2);
        }
        if (rrn != -1) {
            flagRRN = 49;
            byte[] rrnByteArray = longTo5BytesArray(rrn);
            System.out.println("" + Arrays.toString(rrnByteArray));
        }
        // Built from the rrn flag character, 1000 and the type bits: type 2 with an rrn of -1
        // gives 01000010, which is 0x42.
        byte flags = (byte) Integer.parseInt(((char) flagRRN) + "1000" + pType, 2);

        final byte iSignDDMMYYYY = (byte) Integer.parseInt("00000001", 2);
        final byte iLenRRN = 8;
        final byte iSignRRN = (byte) Integer.parseInt("00000010", 2);
        // Lengths are the strings' char counts cast to byte. cp1251 gives one byte per char, so
        // they match the data written. A string longer than 255 chars wraps: 300 is sent as 44.
        final byte iLenSystemName = (byte) paymentSystem.length();
        final byte iSignSystemName = (byte) Integer.parseInt("00000011", 2);
        final byte iLenBankName = (byte) bankName.length();
        final byte iSignBankName = (byte) Integer.parseInt("00000100", 2);
        final byte iLenNumberTerminal = (byte) numberTerminal.length();
        final byte iSignNumberTerminal = (byte) Integer.parseInt("00000101", 2);
        final byte iLenTTN = (byte) TTN.length();
        final byte iSignTTN = (byte) Integer.parseInt("00000110", 2);
        final byte iLenPAN = (byte) numberCard.length();
        final byte iSignPAN = (byte) Integer.parseInt("00000111", 2);
        final byte iLenAuthorizationCode = (byte) authorizationCode.length();

        // With lenInBytes equal to the string length, stringToByteArray neither pads nor cuts,
        // because cp1251 gives one byte per char.
        byte[] sSystemName = stringToByteArray(paymentSystem, paymentSystem.length());
        byte[] sBankName = stringToByteArray(bankName, bankName.length());
        byte[] sNumberTerminal = stringToByteArray(numberTerminal, numberTerminal.length());
        byte[] sTTN = stringToByteArray(TTN, TTN.length());
        byte[] sPAN = stringToByteArray(numberCard, numberCard.length());
        byte[] sAuthorizationCode = stringToByteArray(authorizationCode, authorizationCode.length());
        int discount = Integer.parseInt("00000000", 2);
        System.out.println("sum = " + paymentSum);
        byte[] sum = longTo5BytesArray(paymentSum);


        try {
            os.write(flags);
            os.write(sum);


            os.write(iSignDDMMYYYY);
            os.write(iLenRRN);
            os.write(longToByteArray(rrn));

            os.write(iSignRRN);
            os.write(iLenSystemName);
            os.write(sSystemName);

            os.write(iSignSystemName);
            os.write(iLenBankName);
            os.write(sBankName);

            os.write(iSignBankName);
            os.write(iLenNumberTerminal);
            os.write(sNumberTerminal);

            os.write(iSignNumberTerminal);
            os.write(iLenTTN);
            os.write(sTTN);

            os.write(iSignTTN);
            os.write(iLenPAN);
            os.write(sPAN);

            os.write(iSignPAN);
            os.write(iLenAuthorizationCode);
            os.write(sAuthorizationCode);

        } catch (IOException e) {
            e.printStackTrace();
        }


        return (new Message(PAYMENT_COMMAND, os.toByteArray())).getMessage();
    }


    /**
     * The payload is the code length as one byte, a zero byte, then the code in ASCII. The char
     * count equals the ASCII byte count, because ASCII encoding gives one byte per char,
     * unmappable ones included.
     */
    public byte[] setExciseStamp(String exciseCode) throws UnsupportedEncodingException {
        byte len = (byte) exciseCode.length();
        byte[] str = exciseCode.getBytes("ASCII");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        byte zero = 0;

        try {
            outputStream.write(len);
            outputStream.write(zero);
            outputStream.write(str);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (new Message(EXCISE_STAMP_COMMAND, outputStream.toByteArray())).getMessage();
    }


    /**
     * Flags, high bit first: isTotal, then 0 when isInPercents and 1 otherwise, five zeros, then
     * isUp in the lowest bit. A total, fixed-sum discount with isUp false gives 11000000, which is
     * 0xC0. The amount follows in five little-endian bytes.
     */
    public byte[] discount(boolean isTotal, boolean isInPercents, boolean isUp, long discountSum) {
        String discountFlagsWithVat = Integer.toString(isTotal ? 1 : 0) + Integer.toString(isInPercents ? 0 : 1) + "00000" + Integer.toString(isUp ? 1 : 0);
        byte flags = (byte) Integer.parseInt(discountFlagsWithVat, 2);
        byte[] discount = longTo5BytesArray(discountSum);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(flags);
            outputStream.write(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(DISCOUNT_COMMAND, outputStream.toByteArray())).getMessage();
    }


    /**
     * The flag byte holds only two bits, isRegistered in bit 1 and isInPercents in bit 0, so true,
     * false gives binary 10, value 2. The amount follows in five little-endian bytes.
     */
    public byte[] programmingDeferredDiscount(boolean isRegistered, boolean isInPercents, long discountSum) {
        String flags = "" + Integer.toString(isRegistered ? 1 : 0) + Integer.toString(isInPercents ? 1 : 0);
        byte flag = (byte) Integer.parseInt(flags, 2);
        byte[] discount = longTo5BytesArray(discountSum);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(flag);
            outputStream.write(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(DEFERRED_DISCOUNT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    /**
     * Same two-bit layout as programmingDeferredDiscount, with isOnDisplay in bit 1.
     */
    public byte[] viewDeferredDiscount(boolean isOnDisplay, boolean isInPercents, long discountSum) {
        String flags = "" + Integer.toString(isOnDisplay ? 1 : 0) + Integer.toString(isInPercents ? 1 : 0);
        byte flag = (byte) Integer.parseInt(flags, 2);
        byte[] discount = longTo5BytesArray(discountSum);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(flag);
            outputStream.write(discount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (new Message(VIEW_DEFERRED_DISCOUNT_COMMAND, outputStream.toByteArray())).getMessage();
    }

    public byte[] performDeferredDiscount() {
        return (new Message(PERFORM_DEFERRED_DISCOUNT_COMMAND)).getMessage();
    }


    //=========== private methods =============

    private byte[] intToByteArray(int i) {
        // ByteBuffer writes big-endian, so the four bytes are reversed to little-endian:
        // 0x01020304 becomes 04 03 02 01, and -1 becomes FF FF FF FF.
        byte[] result = ByteBuffer.allocate(4).putInt(i).array();
        return new byte[]{result[3], result[2], result[1], result[0]};
    }

    private byte[] reverseByreArray(byte[] b) {

        // Reverses exactly the first eight bytes into a new array. Shorter input throws
        // ArrayIndexOutOfBoundsException, and bytes past index 7 are dropped.
        return new byte[]{b[7], b[6], b[5], b[4], b[3], b[2], b[1], b[0]};
    }

    private byte[] longToByteArray(long l) {
        byte[] result = ByteBuffer.allocate(8).putLong(l).array();
        // Eight-byte little-endian form of l, built like intToByteArray: 1 becomes 01 followed by
        // seven zero bytes.
        return new byte[]{result[7], result[6], result[5], result[4], result[3], result[2], result[1], result[0]};
    }

    private byte[] longTo5BytesArray(long l) {
        // Keeps the low 40 bits of l in five little-endian bytes and drops higher bits. For 1234
        // (0x4D2) the result is D2 04 00 00 00. A negative value yields the low five bytes of its
        // two's complement, so -1 becomes five FF bytes.
        byte[] buffer = new byte[8];
        buffer[0] = (byte) (l >> 32);
        buffer[1] = (byte) (l >> 24);
        buffer[2] = (byte) (l >> 16);
        buffer[3] = (byte) (l >> 8);
        buffer[4] = (byte) (l >> 0);
        return new byte[]{buffer[4], buffer[3], buffer[2], buffer[1], buffer[0]};
    }

    private long byteArrayToLong(byte[] b) {
        // Reads the first eight bytes of b as a little-endian long, the inverse of
        // longToByteArray. Fewer than eight bytes throws ArrayIndexOutOfBoundsException.
        return ByteBuffer.wrap(new byte[]{b[7], b[6], b[5], b[4], b[3], b[2], b[1], b[0]}).getLong();
    }

    private byte[] stringToByteArray(String str, int lenInBytes) {
        // Encodes str in cp1251 and fits it to exactly lenInBytes bytes: longer text is cut and
        // shorter text is padded with zero bytes. "Ann" with length 5 gives 41 6E 6E 00 00. If
        // cp1251 is unavailable, the result is lenInBytes zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(lenInBytes);
        try {
            buffer.put(Arrays.copyOf(str.getBytes("cp1251"), lenInBytes));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer.array();
    }


    // ============ Message getters ============


    public byte[] getResultCommand(byte[] message) {
        // A reply shorter than five bytes cannot hold the command code at offsets 3 and 4.
        if (message == null || message.length < 5) {
            return null;
        }
        // Compares the pair against the constants in the order listed and returns the first match.
        // A pair shared by several constants therefore always resolves to the earliest one, such
        // as CASH_INCOME_COMMAND for the cash code. Codes not in the chain, such as
        // EXCISE_STAMP_COMMAND, give null.
        byte[] temp = new byte[]{message[3], message[4]};
        if (Arrays.equals(temp, PRINT_COMMENT_COMMAND)) return PRINT_COMMENT_COMMAND;
        else if (Arrays.equals(temp, CASH_INCOME_COMMAND)) return CASH_INCOME_COMMAND;
        else if (Arrays.equals(temp, CASH_OUTCOME_COMMAND)) return CASH_OUTCOME_COMMAND;
        else if (Arrays.equals(temp, X_REPORT_COMMAND)) return X_REPORT_COMMAND;
        else if (Arrays.equals(temp, Z_REPORT_COMMAND)) return Z_REPORT_COMMAND;
        else if (Arrays.equals(temp, REGISTER_CASHIER_COMMAND)) return REGISTER_CASHIER_COMMAND;
        else if (Arrays.equals(temp, OPEN_SELL_CHECK_COMMAND)) return OPEN_SELL_CHECK_COMMAND;
        else if (Arrays.equals(temp, OPEN_RETURN_CHECK_COMMAND)) return OPEN_RETURN_CHECK_COMMAND;
        else if (Arrays.equals(temp, REGISTER_PRODUCT_COMMAND)) return REGISTER_PRODUCT_COMMAND;
        else if (Arrays.equals(temp, DELETE_PRODUCT_COMMAND)) return DELETE_PRODUCT_COMMAND;
        else if (Arrays.equals(temp, ADD_PRODUCT_COMMAND)) return ADD_PRODUCT_COMMAND;
        else if (Arrays.equals(temp, DISCOUNT_COMMAND)) return DISCOUNT_COMMAND;
        else if (Arrays.equals(temp, DEFERRED_DISCOUNT_COMMAND)) return DEFERRED_DISCOUNT_COMMAND;
        else if (Arrays.equals(temp, PERFORM_DEFERRED_DISCOUNT_COMMAND))
            return PERFORM_DEFERRED_DISCOUNT_COMMAND;
        else if (Arrays.equals(temp, VIEW_DEFERRED_DISCOUNT_COMMAND))
            return VIEW_DEFERRED_DISCOUNT_COMMAND;
        else if (Arrays.equals(temp, PAYMENT_COMMAND)) return PAYMENT_COMMAND;
        else if (Arrays.equals(temp, CANCEL_COMMAND)) return CANCEL_COMMAND;
        else if (Arrays.equals(temp, X1_SHORT_COMMAND)) return X1_SHORT_COMMAND;
        else if (Arrays.equals(temp, GET_STATUS_COMMAND)) return GET_STATUS_COMMAND;
        else return null;
    }


    public String getResultCommandName(byte[] message) {
        if (message == null || message.length < 5) {
            return null;
        }
        // Same offsets and match order as getResultCommand, but it maps to the name constants.
        // Unknown or too-short replies give null.
        byte[] temp = new byte[]{message[3], message[4]};
        if (Arrays.equals(temp, PRINT_COMMENT_COMMAND)) return PRINT_COMMENT;
        else if (Arrays.equals(temp, CASH_INCOME_COMMAND)) return CASH_INCOME_OUTCOME;
        else if (Arrays.equals(temp, CASH_OUTCOME_COMMAND)) return CASH_INCOME_OUTCOME;
        else if (Arrays.equals(temp, X_REPORT_COMMAND)) return X_Z_111_REPORT;
        else if (Arrays.equals(temp, Z_REPORT_COMMAND)) return X_Z_111_REPORT;
        else if (Arrays.equals(temp, REGISTER_CASHIER_COMMAND)) return REGISTER_CASHIER;
        else if (Arrays.equals(temp, OPEN_SELL_CHECK_COMMAND)) return OPEN_SELL_RETURN_CHECK;
        else if (Arrays.equals(temp, OPEN_RETURN_CHECK_COMMAND)) return OPEN_SELL_RETURN_CHECK;
        else if (Arrays.equals(temp, REGISTER_PRODUCT_COMMAND)) return REGISTER_PRODUCT;
        else if (Arrays.equals(temp, DELETE_PRODUCT_COMMAND)) return DELETE_PRODUCT;
        else if (Arrays.equals(temp, ADD_PRODUCT_COMMAND)) return ADD_PRODUCT;
        else if (Arrays.equals(temp, DISCOUNT_COMMAND)) return DISCOUNT;
        else if (Arrays.equals(temp, DEFERRED_DISCOUNT_COMMAND)) return DEFERRED_DISCOUNT;
        else if (Arrays.equals(temp, PERFORM_DEFERRED_DISCOUNT_COMMAND))
            return PERFORM_DEFERRED_DISCOUNT;
        else if (Arrays.equals(temp, VIEW_DEFERRED_DISCOUNT_COMMAND))
            return VIEW_DEFERRED_DISCOUNT;
        else if (Arrays.equals(temp, PAYMENT_COMMAND)) return PAYMENT;
        else if (Arrays.equals(temp, CANCEL_COMMAND)) return CANCEL;
        else if (Arrays.equals(temp, X1_SHORT_COMMAND)) return X1_SHORT;
        else if (Arrays.equals(temp, GET_STATUS_COMMAND)) return GET_STATUS;
        else return null;
    }


    /**
     * Classifies a reply by its first byte: 0x06 is RESULT_OK, 0x04 is RESULT_ERROR, 0x15 and 0x1D
     * are RESULT_HARDWARE_ERROR, and 0x16 is RESULT_IN_PROCESS. Any other byte, and null or empty
     * input, gives -1.
     */
    public int getResultType(byte[] message) {
        if (message == null || message.length < 1) {
            return -1;
        }
        byte type = message[0];
        if (type == 0x04) {
            return RESULT_ERROR;
        } else if (type == 0x06) {
            return RESULT_OK;
        } else if (type == 0x1D || type == 0x15) {
            return RESULT_HARDWARE_ERROR;
        } else if (type == 0x16) {
            return RESULT_IN_PROCESS;
        }

        return -1;
    }


    public int getErrorCode(byte[] err) {
        // Needs at least six bytes. For a 0x15 reply the code is the signed byte at offset 5, so
        // FF reads as -1. For a 0x04 reply of at least seven bytes it is the little-endian short
        // at offsets 5 and 6: 05 01 gives 0x0105, which is 261. Other types give -1.
        if (err == null || err.length < 6) {
            return -1;
        }
        if (err[0] == 0x15) {
            return err[5];
        } else if (err[0] == 0x04 && err.length > 6) {
            return ByteBuffer.wrap(new byte[]{err[6], err[5]}).getShort();
        } else
            return -1;
    }

    public int getSize(byte[] message) {
        // Reads the length field at offsets 1 and 2 as a little-endian signed short: 10 00 gives
        // 16, and a value of 0x8000 or more comes back negative. Short input or an unrecognised
        // type byte gives -1, the same value that a field of FF FF yields.
        if (message == null || message.length < 3 || getResultType(message) == -1) return -1;
        byte[] arr = new byte[]{message[2], message[1]};
        return ByteBuffer.wrap(arr).getShort();
    }

    public GetStatusCommandResult getStatusData(byte[] byteResult) {
        // Fills the status fields from fixed offsets starting at 5, just after the type, size and
        // command bytes; multi-byte fields are little-endian. Any exception stops the assignments
        // at that field, and the partly filled result is still returned.
        GetStatusCommandResult result = new GetStatusCommandResult();

        try {
            result.STATUS1 = (Byte) getStatusValue(byteResult, 5, 1, "byte");
            result.STATUS2 = (Byte) getStatusValue(byteResult, 6, 1, "byte");
            result.STARTDATE = (Short) getStatusValue(byteResult, 7, 2, "short");
            result.STARTTIME = (Short) getStatusValue(byteResult, 9, 2, "short");
            result.TH_SHIFT_NUM = (Integer) getStatusValue(byteResult, 11, 4, "int");
            result.SHIFTNUM = (Short) getStatusValue(byteResult, 15, 2, "short");
            result.CHECK_NUM = (Integer) getStatusValue(byteResult, 17, 4, "int");
            result.LAST_CHECK_NUM = (Integer) getStatusValue(byteResult, 21, 4, "int");
            result.GOODS_REC_USED = (Short) getStatusValue(byteResult, 25, 2, "short");
            result.GOODS_REC_MAX = (Short) getStatusValue(byteResult, 27, 2, "short");
            result.MAX_REG_PM = (Byte) getStatusValue(byteResult, 29, 1, "byte");
            result.REC_NUM = (Integer) getStatusValue(byteResult, 30, 4, "int");
            result.PM_NUM = (Byte) getStatusValue(byteResult, 34, 1, "byte");
            result.BLOCK_DATE = (Short) getStatusValue(byteResult, 35, 2, "short");
            result.BLOCK_TIME = (Short) getStatusValue(byteResult, 37, 2, "short");
            result.PACK_SENT = (Integer) getStatusValue(byteResult, 39, 4, "int");
            result.PACK_ALL = (Integer) getStatusValue(byteResult, 43, 4, "int");
            result.PERS_STATE = (Byte) getStatusValue(byteResult, 47, 1, "byte");
            result.ID_SAM = (Integer) getStatusValue(byteResult, 48, 4, "int");
            result.ID_DEV = (Integer) getStatusValue(byteResult, 52, 4, "int");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Multi-byte numbers are read big-endian and then byte-reversed, so 01 00 00 00 becomes int 1.
     * Arrays.copyOfRange zero-fills past the end of the array, so a reply that stops inside a
     * field yields zero high bytes. A start offset past the end throws; it is caught here and
     * gives null, and so does an unknown type name.
     */
    private Object getStatusValue(byte[] byteArrayToChange, int from, int length, String type) {
        byte[] barray;
        Object value = null;
        int to = from + length;

        try {
            switch (type) {
                case "string":
                    // The bytes are reversed before decoding, so text is read from its last byte
                    // to its first.
                    barray = reverse(Arrays.copyOfRange(byteArrayToChange, from, to));
                    value = new String(barray, "cp1251");
                    break;
                case "int":
                    value = Integer.reverseBytes(ByteBuffer.wrap(Arrays.copyOfRange(byteArrayToChange, from, to)).getInt());
                    break;
                case "short":
                    value = Short.reverseBytes(ByteBuffer.wrap(Arrays.copyOfRange(byteArrayToChange, from, to)).getShort());
                    break;
                case "byte":
                    value = byteArrayToChange[from];
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }



    public X1ShortCommandResult getX1ShortResult(byte[] result) {
        // Accepts only replies longer than 13 bytes whose first byte is 0x04; anything else leaves
        // the result with its defaults. After the five header bytes, each whole 8-byte block is
        // read as a little-endian long and assigned to cash, check, card, then user1 to user5. A
        // 29-byte reply holds three blocks and fills cash, check and card. Trailing partial bytes
        // are ignored, and blocks past the eighth are skipped.
        X1ShortCommandResult x1ShortCommandResult = new X1ShortCommandResult();
        if (result != null && result.length > 0x0D) {
            if (result[0] == 0x04) {
//            за сумой(длина обнуленной сумы)
                int Len = 8;
                int cycles = (result.length - 5) / Len;
                for (int i = 0; i < cycles; i++) {
                    switch (i) {
                        case 0:
                            x1ShortCommandResult.cash = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 1:
                            x1ShortCommandResult.check = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 2:
                            x1ShortCommandResult.card = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 3:
                            x1ShortCommandResult.user1 = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 4:
                            x1ShortCommandResult.user2 = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 5:
                            x1ShortCommandResult.user3 = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 6:
                            x1ShortCommandResult.user4 = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                        case 7:
                            x1ShortCommandResult.user5 = byteArrayToLong(Arrays.copyOfRange(result, 5 + i * Len, 5 + (i + 1) * Len));
                            break;
                    }
                }
            }
        }
        return x1ShortCommandResult;
    }



    /**
     * Returns a new array with the bytes in reverse order and leaves source untouched. Null gives
     * null, and an empty array gives an empty array.
     */
    public byte[] reverse(byte[] source) {
        if (source == null) {
            return null;
        }
        int i, j;
        byte[] result = new byte[source.length];
        for (j = result.length - 1, i = 0; j >= 0; j--, i++) {
            result[i] = source[j];
        }
        return result;
    }


}
