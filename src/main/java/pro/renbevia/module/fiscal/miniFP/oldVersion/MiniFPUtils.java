/*
 * Builds command messages for a device as byte arrays and decodes the byte answers it sends back.
 * Each builder packs its arguments into a little-endian payload using the private helpers for
 * 4-byte, 8-byte and 5-in-8-byte integers and fixed-width cp1251 strings. It then passes a
 * two-byte command code and that payload to Message and returns the result of getMessage. The
 * parsers read a reply as a result byte at offset 0, a little-endian size at offsets 1–2, the
 * command code at offsets 3–4, and data from offset 5 on. Builders and parsers read no instance
 * state, so calls may come in any order.
 */
package pro.renbevia.module.fiscal.miniFP.oldVersion;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import pro.renbevia.module.fiscal.miniFP.Message;
import pro.renbevia.module.fiscal.miniFP.model.GetStatusCommandResult;
import pro.renbevia.module.fiscal.miniFP.model.X1ShortCommandResult;

public class MiniFPUtils {
    /**
     * Names returned by getResultCommandName; related commands share one name, so both cash
     * directions yield CASH_INCOME_OUTCOME and both check kinds yield OPEN_SELL_RETURN_CHECK.
     */
    public static final  String PRINT_COMMENT="PRINT_COMMENT";
    public static final  String CASH_INCOME_OUTCOME="CASH_INCOME_OUTCOME";
    public static final  String X_Z_111_REPORT="X_Z_REPORT";
    public static final  String REGISTER_CASHIER="REGISTER_CASHIER";
    public static final  String OPEN_SELL_RETURN_CHECK="OPEN_SELL_RETURN_CHECK";
    public static final  String REGISTER_PRODUCT="REGISTER_PRODUCT";
    public static final  String DELETE_PRODUCT="DELETE_PRODUCT";
    public static final  String ADD_PRODUCT="ADD_PRODUCT";
    public static final  String DISCOUNT="DISCOUNT";
    public static final  String DEFERRED_DISCOUNT="DEFERRED_DISCOUNT";
    public static final  String PERFORM_DEFERRED_DISCOUNT="PERFORM_DEFERRED_DISCOUNT";
    public static final  String VIEW_DEFERRED_DISCOUNT="VIEW_DEFERRED_DISCOUNT";
    public static final  String PAYMENT="PAYMENT";
    public static final  String  CANCEL="CANCEL";
    public static final  String  WRITE_SETTINGS="CANCEL";
    public static final  String  OPEN_CASH_DRAWER="OPEN_CASH_DRAWER";
    public static final  String  X1_SHORT="X1_SHORT";
    public static final  String  GET_STATUS="GET_STATUS";

    //RESULT TYPES
    public static final int RESULT_OK=0;
    /**
     * Values returned by getResultType after it maps the first answer byte; any byte it does not
     * recognise gives -1, which matches none of these.
     */
    public static final int RESULT_ERROR=1;
    public static final int RESULT_IN_PROCESS=3;
    public static final int RESULT_HARDWARE_ERROR=4;
    public static final int RESULT_OK_NOT_ALL=4;

    //COMMANDS
    public static final byte[] PRINT_COMMENT_COMMAND= new byte[] {0x4F, 0x35};
    public static final byte[] CASH_INCOME_COMMAND= new byte[] {0x4F, 0x36};
    public static final byte[] CASH_OUTCOME_COMMAND= new byte[] {0x4F, 0x36};
    public static final byte[] X_REPORT_COMMAND= new byte[] {0x4F, 0x43};
    public static final byte[] Z_REPORT_COMMAND= new byte[] {0x4F, 0x43};
    public static final byte[] _111_REPORT_COMMAND= new byte[] {0x4F, 0x43};
    public static final byte[] REGISTER_CASHIER_COMMAND= new byte[] {0x4F, 0x42};
    public static final byte[] OPEN_SELL_CHECK_COMMAND= new byte[] {0x4F, 0x38};
    public static final byte[] OPEN_RETURN_CHECK_COMMAND= new byte[] {0x4F, 0x38};

    public static final byte[] REGISTER_PRODUCT_COMMAND= new byte[] {0x33, 0x30};
    public static final byte[] DELETE_PRODUCT_COMMAND= new byte[] {0x33, 0x31};
    public static final byte[] ADD_PRODUCT_COMMAND= new byte[] {0x4F, 0x31};

    public static final byte[] DISCOUNT_COMMAND= new byte[] {0x4F, 0x33};

    public static final byte[] DEFERRED_DISCOUNT_COMMAND= new byte[] {0x4F, 0x37};
    public static final byte[] VIEW_DEFERRED_DISCOUNT_COMMAND= new byte[] {0x4F, 0x39};
    public static final byte[] PERFORM_DEFERRED_DISCOUNT_COMMAND= new byte[] {0x4F, 0x30};
    public static final byte[] PAYMENT_COMMAND= new byte[] {0x4F, 0x32};
    public static final byte[] CANCEL_COMMAND= new byte[] {0x4F, 0x34};
    public static final byte[] WRITE_SETTINGS_COMMAND= new byte[] {0x30,0x30};

    public static final byte[] OPEN_CASH_DRAWER_COMMAND= new byte[] {0x44,0x4F};

    public static final byte[] X1_SHORT_COMMAND= new byte[] {0x37,0x30};

    public static final byte[] GET_STATUS_COMMAND= new byte[] {0x47,0x53};

    private Gson gson;

    public MiniFPUtils() {
        this.gson = new Gson();
    }


    /**
     * Sends the command with no payload; getX1ShortResult decodes the reply.
     */
    public byte[] X1Short() {
        int ii=Integer.parseInt("00000000",2);
        Message msg = new Message(X1_SHORT_COMMAND);
        return msg.getMessage();
    }

    public byte[] openCashDrawer() {
        Message msg = new Message(OPEN_CASH_DRAWER_COMMAND);
        return msg.getMessage();
    }

    /**
     * Payload is 32 bytes: a little-endian 3, the zero-based cashier index, then the name cut or
     * zero-padded to 24 cp1251 bytes.
     */
    public byte[] setCashierName(String val, int cashierNumber) {
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        byte[] t=intToByteArray(3);
        // Callers number cashiers from 1, but the index is sent from 0, so cashier 1 goes out as
        // {00,00,00,00}.
        byte[] npp=intToByteArray(cashierNumber-1);
        byte[] name=stringToByteArray(val,24);
        try {
            output.write(t);
            output.write(npp);
            output.write(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(WRITE_SETTINGS_COMMAND,output.toByteArray());
        return msg.getMessage();
    }

    public byte[] cancel() {
        Message msg = new Message(CANCEL_COMMAND);
        return msg.getMessage();
    }

    /**
     * Payload is a length byte, a zero flag byte and the cp1251 text.
     */
    public byte[] printComment(String commentStr) {
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        byte[] comment=new byte[0];
        try {
            // If cp1251 is not available, the comment stays empty and a length of 0 is sent.
            comment=commentStr.getBytes("cp1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The length keeps only its low 8 bits, so a 300-byte comment gives a length byte of 44
        // (300 − 256), and anything over 127 reads as negative in Java.
        byte length=(byte)comment.length;
        byte t=(byte)Integer.parseInt("00000000",2);
        try {
            output.write(length);
            output.write(t);
            output.write(comment);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(PRINT_COMMENT_COMMAND,output.toByteArray());
        return msg.getMessage();
    }

    /**
     * One-byte payload 0x00; the empty array written after it adds nothing.
     */
    public byte[] pirntX(int cashierNumber) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(0x00);
            os.write(new byte[] {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(X_REPORT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Payload is 9 bytes: 0x0A, then little-endian 1 and 999999, which becomes {3F,42,0F,00}.
     */
    public byte[] pirntX3(int cashierNumber) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(0x0A);
            os.write(new byte[] {});
            os.write(intToByteArray(1));
            os.write(intToByteArray(999999));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(X_REPORT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Shares the X report code and differs only by the leading 0x01.
     */
    public byte[] pirntZ(int cashierNumber) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(0x01);
            os.write(new byte[] {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(Z_REPORT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Payload is 0x17 followed by v twice as 4-byte little-endian values, so v=5 gives 17 05 00 00
     * 00 05 00 00 00.
     */
    public byte[] print111(int cashierNumber,int v) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(0x17);
            os.write(new byte[] {});
            os.write(intToByteArray(v));
            os.write(intToByteArray(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(_111_REPORT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    public byte[] getStatus(boolean v) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The flag is inverted: true sends 0 and false sends 1.
        int tt=v?0:1;
        os.write(tt);
        Message msg = new Message(GET_STATUS_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Payload is a zero flag byte followed by the 8-byte form from longTo5BytesArray, so 9 bytes
     * in all.
     */
    public byte[] cashIncome(long v) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String commentStr="default comment";
        byte[] comment=commentStr.getBytes();
        byte t=(byte)Integer.parseInt("00000000",2);
        byte[] summa=longTo5BytesArray(v);
        try {
            os.write(t);
            os.write(summa);

        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(CASH_INCOME_COMMAND,os.toByteArray());
        return msg.getMessage();
    }
    public byte[] cashOutcome(long v) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String commentStr="default comment";
        byte[] comment=commentStr.getBytes();
        // Same layout and command code as cashIncome; only the top bit of the flag (0x80) marks
        // the direction.
        byte t=(byte)Integer.parseInt("10000000",2);
        byte[] summa=longTo5BytesArray(v);
        try {
            os.write(t);
            os.write(summa);

        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(CASH_OUTCOME_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * The id keeps only its low 8 bits (id 257 is sent as 1), and the code follows as 4
     * little-endian bytes, giving 5 bytes.
     */
    public byte[] registerCashier(int id,int code) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte idBb=(byte)id;
        byte[] codeByte=intToByteArray(code);
        try {
            os.write(idBb);
            os.write(codeByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(REGISTER_CASHIER_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Sell and return checks share one command code, so this payload byte alone selects the check
     * type.
     */
    public byte[] openSellCheck() {
        Message msg = new Message(OPEN_SELL_CHECK_COMMAND,new byte[] {0x00});
        return msg.getMessage();
    }

    public byte[] openReturnCheck() {
        Message msg = new Message(OPEN_RETURN_CHECK_COMMAND,new byte[] {0x01});
        return msg.getMessage();
    }

    /**
     * Payload is 70 bytes: code (4), flag (1), zero (1), price (4), maxPoints (8), name (48 cp1251
     * bytes, cut or padded) and decremenetTimes (4), with every number little-endian.
     */
    public byte[] registerProduct(int code, int taxNumber, boolean isWeight, int price, long maxPoints,
                                  String name50Chars, int decremenetTimes) {

        byte[] codeByte=intToByteArray(code);
        String taxNumberStr="101";
        // Only 0–7 fit the 3-bit field; any other taxNumber keeps the default "101". Binary digits
        // are left-padded to three, so 2 becomes "010".
        if(taxNumber>=0 && taxNumber<=7) {
            taxNumberStr=Integer.toString(taxNumber,2);
            if(taxNumberStr.length()==1) {
                taxNumberStr="00"+taxNumberStr;
            } else if(taxNumberStr.length()==2) {
                taxNumberStr="0"+taxNumberStr;
            }
        }
        // Flag bits are 0100, then the weight bit, then the 3 tax bits. For isWeight=true and
        // taxNumber=3 this gives "01001011", which is 0x4B.
        byte t=(byte)Integer.parseInt("0100"+Integer.toString(isWeight?1:0)+taxNumberStr,2);
        byte[] priceByte=intToByteArray(price);
        byte[] maxSaleBonusByte=longToByteArray(maxPoints);
        byte[] nameByte=stringToByteArray(name50Chars,48);
        byte[] x2Decremenetimes=intToByteArray(decremenetTimes);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(codeByte);
            os.write(t);
            // A fixed zero byte sits between the flag and the price.
            os.write(0);
            os.write(priceByte);
            os.write(maxSaleBonusByte);
            os.write(nameByte);
            os.write(x2Decremenetimes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(REGISTER_PRODUCT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Single zero byte as payload.
     */
    public byte[] deleteProducts() {
        byte t=(byte)Integer.parseInt("00000000",2);
        Message msg = new Message(DELETE_PRODUCT_COMMAND,new byte[] {t});
        return msg.getMessage();
    }

    /**
     * Payload is 9 bytes: zero flag, quantity, then code, each number as 4 little-endian bytes.
     */
    public byte[] addProduct(int code, int quantity,int amount) {
        byte flag=(byte)Integer.parseInt("00000000",2);
        byte[] quantityByte=intToByteArray(quantity);
        byte[] codeByte=intToByteArray(code);
        byte[] amountByte=intToByteArray(amount);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(flag);
            os.write(quantityByte);
            os.write(codeByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(ADD_PRODUCT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * A useratedfbons value of -1 means no bonus. Any other value sets the top flag bit and
     * appends it as 8 little-endian bytes, so the payload is 9 or 17 bytes.
     */
    public byte[] payment(int paymentType,long summa,long useratedfbons) {
        String paymentTypeStr="000";
        if(paymentType>=0 && paymentType<=7) {
              // %3s left-pads the binary digits with spaces, which become zeros, so 5 gives "101"
              // and 1 gives "001". Types outside 0–7 fall back to "000".
              paymentTypeStr=String.format("%3s",Integer.toString(paymentType,2)).replace(' ','0');
        }
        byte[] bonusByte=new byte[0];
        String bonusIsBonusUsed="0";
        if(useratedfbons!=-1) {
            bonusIsBonusUsed="1";
            bonusByte=longToByteArray(useratedfbons);
        }
        // Example: paymentType=2 with a bonus gives "10000010" = 130, stored as byte -126
        // (0x80|0x02); without a bonus the flag is 2.
        byte flag=(byte)Integer.parseInt(bonusIsBonusUsed+"0000"+paymentTypeStr,2);
        byte[] amountByte=longTo5BytesArray(summa);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(flag);
            os.write(amountByte);
            os.write(bonusByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(PAYMENT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    public byte[] discount(boolean isAlgo1,boolean isAmount,boolean isPercent, long amount) {
        // Bit 7 is isAlgo1, bit 6 is set when isAmount is false, and bit 0 is isPercent. For true,
        // true, false this gives "10000000" = 128, which casts to 0x80.
        String str=Integer.toString(isAlgo1?1:0)+Integer.toString(isAmount?0:1)+"00000"+Integer.toString(isPercent?1:0);
        byte flag=(byte)Integer.parseInt(str,2);
        byte[] amountByte=longTo5BytesArray(amount);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(flag);
            os.write(amountByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(DISCOUNT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    public byte[] programmingDeferredDiscount(boolean isPercentDeffered, boolean isstockDiscount, long value) {
        // Only two bits are built, so isPercentDeffered is bit 1 and isstockDiscount is bit 0:
        // true, false gives "10" = 2.
        String str=""+Integer.toString(isPercentDeffered?1:0)+Integer.toString(isstockDiscount?1:0);
        byte flag=(byte)Integer.parseInt(str,2);
        byte[] amountByte=longTo5BytesArray(value);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(flag);
            os.write(amountByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(DEFERRED_DISCOUNT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    /**
     * Same flag and amount layout as programmingDeferredDiscount, sent under a different command
     * code.
     */
    public byte[] viewDeferredDiscount(boolean isPercentDeffered, boolean isstockDiscount, long value) {
        String str=""+Integer.toString(isPercentDeffered?1:0)+Integer.toString(isstockDiscount?1:0);
        byte flag=(byte)Integer.parseInt(str,2);
        byte[] amountByte=longTo5BytesArray(value);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(flag);
            os.write(amountByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Message msg = new Message(VIEW_DEFERRED_DISCOUNT_COMMAND,os.toByteArray());
        return msg.getMessage();
    }

    public byte[] performDeferredDiscount() {
        Message msg = new Message(PERFORM_DEFERRED_DISCOUNT_COMMAND);
        return msg.getMessage();
    }

    /**
     * ByteBuffer writes big-endian, so the bytes are reversed to produce little-endian: 0x01020304
     * becomes {04,03,02,01}.
     */
    private byte[] intToByteArray(int i) {
        byte[] arr=ByteBuffer.allocate(4).putInt(i).array();

        byte[] objAsByteArray=new byte[] {arr[3],arr[2],arr[1],arr[0]};
        return objAsByteArray;
    }

    /**
     * Same reversal over 8 bytes; 500 becomes {F4,01,00,00,00,00,00,00}.
     */
    private byte[] longToByteArray(long i) {
        byte[] arr=ByteBuffer.allocate(8).putLong(i).array();
        byte[] objAsByteArray=new byte[] {arr[7],arr[6],arr[5],arr[4],arr[3],arr[2],arr[1],arr[0]};
        return objAsByteArray;
    }

    /**
     * Keeps only the low 40 bits, so values of 2^40 or more lose their high bits, and negatives
     * keep their two's-complement low bytes. Example: 1000 becomes E8 03 00 00 00 00 00 00.
     */
    private byte[] longTo5BytesArray(long i) {
        byte[] arr = new byte[8];
        arr[0]=(byte)(i >> 32);
        arr[1]=(byte)(i >> 24);
        arr[2]=(byte)(i >> 16);
        arr[3]=(byte)(i >> 8);
        arr[4]=(byte)(i >> 0);
        // low five bytes in little-endian order, padded with zeros to eight bytes
        byte[] objAsByteArray=new byte[] {arr[4],arr[3],arr[2],arr[1],arr[0],0,0,0};
        return objAsByteArray;
    }

    /**
     * Reverse of longToByteArray: it reads the first 8 bytes as little-endian. The array must hold
     * at least 8 bytes.
     */
    private long byteArrayToLong(byte[] arr) {
        byte[] objAsByteArray=new byte[] {arr[7],arr[6],arr[5],arr[4],arr[3],arr[2],arr[1],arr[0]};
        ByteBuffer wrapped = ByteBuffer.wrap(objAsByteArray); // big-endian by default
        long total = wrapped.getLong();
        return total;
    }

    /**
     * Result is always exactly maxLength bytes; copyOf cuts longer text and zero-pads shorter
     * text, so "ABC" with 24 gives 3 bytes plus 21 zeros. On an encoding failure the buffer stays
     * all zeros.
     */
    private byte[] stringToByteArray(String str,int maxLength) {
        ByteBuffer buf = ByteBuffer.allocate(maxLength);
        try {
            buf.put(Arrays.copyOf(str.getBytes("cp1251"), maxLength));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buf.array();
    }

    /**
     * Returns null for null or answers shorter than 5 bytes, and also when no code matches.
     */
    public byte[] getResultCommand(byte[] answer) {
        byte[] result=null;
        if(answer==null || answer.length<5) {
            return result;
        }
        // Constants with equal bytes resolve to the first matching branch. Since the returned
        // array has the same content either way, callers comparing by content see no difference.
        byte[] commandBytes=new byte[] {answer[3],answer[4]};
        if(Arrays.equals(commandBytes,PRINT_COMMENT_COMMAND)) {
            result=PRINT_COMMENT_COMMAND;
        } else if(Arrays.equals(commandBytes,CASH_INCOME_COMMAND)) {
            result=CASH_INCOME_COMMAND;
        } else if(Arrays.equals(commandBytes,CASH_OUTCOME_COMMAND)) {
            result=CASH_OUTCOME_COMMAND;
        } else if(Arrays.equals(commandBytes,X_REPORT_COMMAND)) {
            result=X_REPORT_COMMAND;
        } else if(Arrays.equals(commandBytes,Z_REPORT_COMMAND)) {
            result=Z_REPORT_COMMAND;
        } else if(Arrays.equals(commandBytes,REGISTER_CASHIER_COMMAND)) {
            result=REGISTER_CASHIER_COMMAND;
        } else if(Arrays.equals(commandBytes,OPEN_SELL_CHECK_COMMAND)) {
            result=OPEN_SELL_CHECK_COMMAND;
        } else if(Arrays.equals(commandBytes,OPEN_RETURN_CHECK_COMMAND)) {
            result=OPEN_RETURN_CHECK_COMMAND;
        } else if(Arrays.equals(commandBytes,REGISTER_PRODUCT_COMMAND)) {
            result=REGISTER_PRODUCT_COMMAND;
        } else if(Arrays.equals(commandBytes,DELETE_PRODUCT_COMMAND)) {
            result=DELETE_PRODUCT_COMMAND;
        } else if(Arrays.equals(commandBytes,ADD_PRODUCT_COMMAND)) {
            result=ADD_PRODUCT_COMMAND;
        } else if(Arrays.equals(commandBytes,DISCOUNT_COMMAND)) {
            result=DISCOUNT_COMMAND;
        } else if(Arrays.equals(commandBytes,DEFERRED_DISCOUNT_COMMAND)) {
            result=DEFERRED_DISCOUNT_COMMAND;
        } else if(Arrays.equals(commandBytes,PERFORM_DEFERRED_DISCOUNT_COMMAND)) {
            result=PERFORM_DEFERRED_DISCOUNT_COMMAND;
        } else if(Arrays.equals(commandBytes,VIEW_DEFERRED_DISCOUNT_COMMAND)) {
            result=VIEW_DEFERRED_DISCOUNT_COMMAND;
        } else if(Arrays.equals(commandBytes,PAYMENT_COMMAND)) {
            result=PAYMENT_COMMAND;
        } else if(Arrays.equals(commandBytes,CANCEL_COMMAND)) {
            result=CANCEL_COMMAND;
        } else if(Arrays.equals(commandBytes,X1_SHORT_COMMAND)) {
            result=X1_SHORT_COMMAND;
        } else if(Arrays.equals(commandBytes,GET_STATUS_COMMAND)) {
            result=GET_STATUS_COMMAND;
        }
        return result;
    }
    /**
     * Same matching as getResultCommand, but it returns the name string; shared codes map to the
     * shared name.
     */
    public String getResultCommandName(byte[] answer) {
        String result=null;
        if(answer==null || answer.length<5) {
            return result;
        }
        byte[] commandBytes=new byte[] {answer[3],answer[4]};
        if(Arrays.equals(commandBytes,PRINT_COMMENT_COMMAND)) {
            result=PRINT_COMMENT;
        } else if(Arrays.equals(commandBytes,CASH_INCOME_COMMAND)) {
            result=CASH_INCOME_OUTCOME;
        } else if(Arrays.equals(commandBytes,CASH_OUTCOME_COMMAND)) {
            result=CASH_INCOME_OUTCOME;
        } else if(Arrays.equals(commandBytes,X_REPORT_COMMAND)) {
            result=X_Z_111_REPORT;
        } else if(Arrays.equals(commandBytes,Z_REPORT_COMMAND)) {
            result=X_Z_111_REPORT;
        } else if(Arrays.equals(commandBytes,REGISTER_CASHIER_COMMAND)) {
            result=REGISTER_CASHIER;
        } else if(Arrays.equals(commandBytes,OPEN_SELL_CHECK_COMMAND)) {
            result=OPEN_SELL_RETURN_CHECK;
        } else if(Arrays.equals(commandBytes,OPEN_RETURN_CHECK_COMMAND)) {
            result=OPEN_SELL_RETURN_CHECK;
        } else if(Arrays.equals(commandBytes,REGISTER_PRODUCT_COMMAND)) {
            result=REGISTER_PRODUCT;
        } else if(Arrays.equals(commandBytes,DELETE_PRODUCT_COMMAND)) {
            result=DELETE_PRODUCT;
        } else if(Arrays.equals(commandBytes,ADD_PRODUCT_COMMAND)) {
            result=ADD_PRODUCT;
        } else if(Arrays.equals(commandBytes,DISCOUNT_COMMAND)) {
            result=DISCOUNT;
        } else if(Arrays.equals(commandBytes,DEFERRED_DISCOUNT_COMMAND)) {
            result=DEFERRED_DISCOUNT;
        } else if(Arrays.equals(commandBytes,PERFORM_DEFERRED_DISCOUNT_COMMAND)) {
            result=PERFORM_DEFERRED_DISCOUNT;
        } else if(Arrays.equals(commandBytes,VIEW_DEFERRED_DISCOUNT_COMMAND)) {
            result=VIEW_DEFERRED_DISCOUNT;
        } else if(Arrays.equals(commandBytes,PAYMENT_COMMAND)) {
            result=PAYMENT;
        } else if(Arrays.equals(commandBytes,CANCEL_COMMAND)) {
            result=CANCEL;
        } else if(Arrays.equals(commandBytes,X1_SHORT_COMMAND)) {
            result=X1_SHORT;
        } else if(Arrays.equals(commandBytes,GET_STATUS_COMMAND)) {
            result=GET_STATUS;
        }
        return result;
    }

    /**
     * Classifies by the first byte only: 4 gives RESULT_ERROR, 6 gives RESULT_OK, 0x1D or 0x15
     * give RESULT_OK_NOT_ALL, 0x16 gives RESULT_IN_PROCESS, and anything else or an empty answer
     * gives -1.
     */
    public int getResultType(byte[] answer) {
        int result=-1;
        if(answer==null || answer.length<1) {
            return result;
        }
        byte resultCode=answer[0];
        if(resultCode==4) {
            result=RESULT_ERROR;
        } else if(resultCode==6) {//ACK, OK
            result=RESULT_OK;
        } else if(resultCode==0x1D || resultCode==0x15) {
            result=RESULT_OK_NOT_ALL;
        } else if(resultCode==0x16) {
            result=RESULT_IN_PROCESS;
        }
        return result;
    }

    /**
     * Needs at least 6 bytes. A 0x15 answer gives byte 5 sign-extended. A 0x04 answer longer than
     * 6 bytes gives bytes 5–6 as a little-endian short, so 10 02 gives 0x0210 = 528. Otherwise the
     * result is -1.
     */
    public int getErrorCode(byte[] answer) {
        int result=-1;
        if(answer==null || answer.length<6) {
            return result;
        }
        int errorCode=-1;
        if(answer[0]==0x15) {//NAK, error
            errorCode=answer[5];
        } else if(answer[0]==0x04 && answer.length>6) {
            errorCode=ByteBuffer.wrap(new byte[] {answer[6],answer[5]}).getShort();
        }
        return errorCode;
    }

    /**
     * Reads bytes 1–2 as a signed little-endian short only when getResultType recognises byte 0,
     * so 20 00 gives 32. A size above 0x7FFF comes out negative.
     */
    public int getSize(byte[] answer) {
        int result=-1;
        if(answer==null || answer.length<3) {
            return result;
        }
        int resultType=getResultType(answer);
        if(resultType==-1) {
            return result;
        }
        result=ByteBuffer.wrap(new byte[] {answer[2],answer[1]}).getShort();
        return result;
    }

    /**
     * Each field is read at a fixed offset from 5 to 55 inclusive, and multi-byte fields are
     * little-endian.
     */
    public GetStatusCommandResult getStatusData(byte[] answer) {
        GetStatusCommandResult result=new GetStatusCommandResult();
        try {
            result.STATUS1=(byte)getStatusValue(answer,5,1,"byte");
            result.STATUS2=(byte)getStatusValue(answer,6,1,"byte");
            result.STARTDATE=(short)getStatusValue(answer,7,2,"short");
            result.STARTTIME=(short)getStatusValue(answer,9,2,"short");
            result.TH_SHIFT_NUM=(int)getStatusValue(answer,11,4,"int");
            result.SHIFTNUM=(short)getStatusValue(answer,15,2,"short");
            result.CHECK_NUM=(int)getStatusValue(answer,17,4,"int");
            result.LAST_CHECK_NUM=(int)getStatusValue(answer,21,4,"int");
            result.GOODS_REC_USED=(short)getStatusValue(answer,25,2,"short");
            result.GOODS_REC_MAX=(short)getStatusValue(answer,27,2,"short");
            result.MAX_REG_PM=(byte)getStatusValue(answer,29,1,"byte");
            result.REC_NUM=(int)getStatusValue(answer,30,4,"int");
            result.PM_NUM=(byte)getStatusValue(answer,34,1,"byte");
            result.BLOCK_DATE=(short)getStatusValue(answer,35,2,"short");
            result.BLOCK_TIME=(short)getStatusValue(answer,37,2,"short");
            result.PACK_SENT=(int)getStatusValue(answer,39,4,"int");
            result.PACK_ALL=(int)getStatusValue(answer,43,4,"int");
            result.PERS_STATE=(byte)getStatusValue(answer,47,1,"byte");
            result.ID_SAM=(int)getStatusValue(answer,48,4,"int");
            result.ID_DEV=(int)getStatusValue(answer,52,4,"int");
        } catch(Exception exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null on any read failure or an unknown type; callers cast the result, so a null
     * surfaces as an exception at the caller.
     */
    private Object getStatusValue(byte[] answer,int start,int length,String type) {
        int end=start+length;
        Object result=null;
        try {
            switch(type) {
                case "string":
                    byte[] tt=Arrays.copyOfRange(answer,start,end);
                    tt=reverse(tt);
                    result=new String(tt,"cp1251");
                    break;
                case "int":
                    // getInt reads big-endian, and reverseBytes turns that into the device's
                    // little-endian order; the short case below works the same way.
                    result=ByteBuffer.wrap(Arrays.copyOfRange(answer,start,end)).getInt();
                    result=Integer.reverseBytes((int)result);
                    break;
                case "short":
                    result=ByteBuffer.wrap(Arrays.copyOfRange(answer,start,end)).getShort();
                    result=Short.reverseBytes((short)result);
                    break;
                case "byte":
                    result=answer[start];
                    break;
            }
        } catch(Exception exc) {
            exc.printStackTrace();
        }
        return result;
    }
    /**
     * Returns an object with no fields set when the answer is null, too short, or its first byte
     * is not 4.
     */
    public X1ShortCommandResult getX1ShortResult(byte[] answer) {
        X1ShortCommandResult result=new X1ShortCommandResult();
        if(answer==null) {
            return result;
        }
        // At least 14 bytes are required: the 5-byte header plus one full 8-byte slot.
        if(answer.length<=13) {
            return result;
        }
        int resultType=answer[0];
        if(resultType==4) {
            // Each 8-byte little-endian slot after the header fills one field in order. A 45-byte
            // answer gives 5 slots (cash to user2), and slots past the eighth are ignored by the
            // switch.
            int itemsSize=(answer.length-5)/8;
            for(int i=0;i<itemsSize;i++) {
                switch(i) {
                    case 0:
                        result.cash=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 1:
                        result.check=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 2:
                        result.card=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 3:
                        result.user1=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 4:
                        result.user2=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 5:
                        result.user3=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 6:
                        result.user4=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                    case 7:
                        result.user5=byteArrayToLong(Arrays.copyOfRange(answer,5+i*8,5+(i+1)*8));
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a new reversed copy and leaves the input unchanged; null gives null and an empty
     * array gives an empty array.
     */
    public byte[] reverse(byte[] array) {
        if(array == null) {
            return null;
        }
        int length = array.length;
        byte[] reversed = new byte[length];
        int i = 0;
        int j = length - 1;
        while(j >= 0) {
            reversed[i] = array[j];
            j--;
            i++;
        }
        return reversed;
    }


}
