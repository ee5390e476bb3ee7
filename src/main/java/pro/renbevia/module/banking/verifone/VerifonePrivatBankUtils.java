/*
 * Builds the commands sent to the payment terminal and decodes its replies. Each builder fills a
 * Message with a method name, step 0 and, where needed, Params, serializes it with Gson as UTF-8
 * and appends one zero byte as the frame terminator; it returns null if anything throws.
 * getMessage and getResultData work in the other direction, turning a received frame into a
 * Message and a Message into the ResultData reported to the web view.
 */
package pro.renbevia.module.banking.verifone;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;
import pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Message;
import pro.renbevia.module.banking.verifone.model.verifonePrivatbank.Params;

public class VerifonePrivatBankUtils {
    /**
     * Ends every outgoing frame; the adapter splits incoming data on the same byte.
     */
    public static final byte NULL_TERMINATOR = 0x00;
    private Gson gson = new Gson();

    public byte[] ping() {
        try {
            Message message = new Message();
            message.method = "PingDevice";
            message.step = 0;

            byte[] bytesMessage = gson.toJson(message).getBytes("UTF-8");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(bytesMessage);
            bout.write(NULL_TERMINATOR);

            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Truncates toward negative infinity at two decimals, e.g. 12.349 gives 12.34 and -1.005 gives
     * -1.01. BigDecimal.valueOf uses the shortest decimal form, so 0.29 stays 0.29, whereas
     * Math.floor(0.29 * 100) / 100 gives 0.28. NaN and infinities cannot become a BigDecimal, so
     * they take the Math.floor path and stay NaN or infinite.
     */
    public static double roundDown2(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Math.floor(d * 100) / 100;
        }
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.FLOOR).doubleValue();
    }

    public byte[] purchase(double amount, int currency, int merchId) {
        try {
            // US symbols keep the decimal point as a dot regardless of device locale, and the
            // pattern always gives two decimals, e.g. 5 becomes "5.00".
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

            String am = df.format(roundDown2(amount));

            Message message = new Message();
            message.method = "Purchase";
            message.step = 0;

            Params params = new Params();
            params.amount = am;
            // The discount is sent as an empty string, not left out.
            params.discount = "";
            params.merchantId = String.valueOf(merchId);

            message.params = params;

            byte[] bytesMessage = gson.toJson(message).getBytes("UTF-8");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(bytesMessage);
            bout.write(NULL_TERMINATOR);

            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] refund(double amount, int currency, int merchId, String rrn) {
        try {
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

            String am = df.format(roundDown2(amount));

            Message message = new Message();
            message.method = "Refund";
            message.step = 0;

            Params params = new Params();
            params.amount = am;
            params.discount = "";
            params.merchantId = String.valueOf(merchId);
            params.rrn = rrn;

            message.params = params;

            byte[] bytesMessage = gson.toJson(message).getBytes("UTF-8");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(bytesMessage);
            bout.write(NULL_TERMINATOR);

            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] closeShift(int merchId) {
        try {
            Message message = new Message();
            message.method = "Verify";
            message.step = 0;

            Params params = new Params();
            params.merchantId = String.valueOf(merchId);

            message.params = params;

            byte[] bytesMessage = gson.toJson(message).getBytes("UTF-8");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(bytesMessage);
            bout.write(NULL_TERMINATOR);

            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] serviceMessage() {
        try {
            Message message = new Message();
            message.method = "ServiceMessage";
            message.step = 0;

            Params params = new Params();
            // Asks for the last status message code, which the adapter forwards to the web view as
            // a status update.
            params.msgType = "getLastStatMsgCode";

            message.params = params;

            byte[] bytesMessage = gson.toJson(message).getBytes("UTF-8");

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(bytesMessage);
            bout.write(NULL_TERMINATOR);

            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null array or text that is not valid JSON makes this return null, which callers treat as
     * an error.
     */
    public Message getMessage(byte[] mes) {
        try {
            String sMes = new String(mes, "UTF-8");
            return gson.fromJson(sMes, Message.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ResultData getResultData(Message message) {
        ResultData resultData = new ResultData();
        try {
            // The amount comes back as a major-unit string and is rounded to minor units, e.g.
            // "123.45" gives 12345; rounding instead of truncating keeps 0.29 * 100 =
            // 28.999999999999996 at 29.
            resultData.setAmount((int) Math.round(Double.parseDouble(message.params.amount) * 100));

            resultData.setRrn(message.params.rrn);
            resultData.setInvoice(message.params.invoiceNumber);
            resultData.setMerchantID(message.params.merchant);
            resultData.setTerminalID(message.params.terminalId);
            resultData.setCardNumber(message.params.pan);
            resultData.setAuthorizationCode(message.params.approvalCode);
            resultData.setBankAcquirer(message.params.bankaquirer);
            resultData.setIssuerName(message.params.issuerName);
            resultData.setReceipt(message.params.receipt);
            // Only "1" sets the signature flag. An exception at any step stops the remaining
            // setters, and the partly filled ResultData is still returned.
            resultData.setIsSignature(message.params.signVerif.equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultData;
    }
}
