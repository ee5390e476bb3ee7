/*
 * Builds zero-terminated UTF-8 JSON requests for a payment terminal protocol and parses its JSON
 * replies. Each request method fills a Message (and usually a Params) with a method name and step
 * 0. It serializes the message with the shared lenient Gson instance and appends one zero byte.
 * getMessage turns received bytes back into a Message, and getResultData copies that reply's
 * params into a ResultData. Every method catches its own exceptions and logs them, then returns
 * null or a partly filled ResultData, so callers must handle those results.
 */
package pro.renbevia.module.banking.jsonbased;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.ResultData;
import pro.renbevia.module.banking.jsonbased.model.Message;
import pro.renbevia.module.banking.jsonbased.model.Params;
import pro.renbevia.module.banking.verifone.VerifonePrivatBankUtils;

public class JsonBasedUtils {
    public final static byte NULL_TERMINATOR = 0;
    private final static String TAG = JsonBasedUtils.class.getSimpleName();
    Logger log = LoggerFactory.getLogger(JsonBasedUtils.class);
    /**
     * Created once in the constructor and reused by every request builder and by getMessage.
     */
    private Gson gson = null;

    public JsonBasedUtils() {
        GsonBuilder builder = new GsonBuilder();
        // Lenient mode relaxes how Gson parses replies that are not strict JSON.
        builder.setLenient();
        gson = builder.create();
    }

    public byte[] ping() {
        try {
            Message msg = new Message();
            msg.method = "PingDevice";
            msg.step = 0;
            // Gson skips null fields by default, so with params, error and errorDescription left
            // null the JSON carries only method "PingDevice" and step 0.
            String jsonMessage = gson.toJson(msg);
            // getBytes with a charset name throws the checked UnsupportedEncodingException, one
            // reason the whole body sits in try/catch.
            byte[] data = jsonMessage.getBytes("UTF-8");
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The zero byte ends the JSON, as in every other request below.
            outStream.write(data);
            outStream.write(0);
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            // A null return means the request bytes could not be built, so callers must check
            // before sending them anywhere.
            return null;
        }
    }

    /**
     * Delegates to the Verifone module's helper, so amounts in both modules go through the same
     * rounding before formatting.
     */
    public static double roundDown2(double d) {
        return VerifonePrivatBankUtils.roundDown2(d);
    }

    public byte[] purchase(double sum, String merchantID) {
        try {
            // "0.00" always prints two decimals and keeps a zero integer part, so 0.5 becomes
            // "0.50". The decimal separator is always a dot.
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            // The amount is sent as formatted text rather than a JSON number, so the two-decimal
            // string built here is exactly what the device receives.
            String amount = df.format(roundDown2(sum));
            Message msg = new Message();
            msg.method = "Purchase";
            msg.step = 0;
            Params params = new Params();
            params.amount = amount;
            // Gson writes empty strings but not nulls, so the discount key is always present, as
            // "", in purchase and refund requests.
            params.discount = "";
            params.merchantId = merchantID;
            msg.params = params;
            String jsonMessage = gson.toJson(msg);
            byte[] data = jsonMessage.getBytes("UTF-8");
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(data);
            outStream.write(0);
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Same layout as purchase, plus the rrn of the transaction being refunded; a null rrn is left
     * out of the JSON.
     */
    public byte[] refund(double sum, String merchantID, String rrn) {
        try {
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            String amount = df.format(roundDown2(sum));
            Message msg = new Message();
            msg.method = "ServiceRefund";
            msg.step = 0;
            Params params = new Params();
            params.amount = amount;
            params.discount = "";
            params.merchantId = merchantID;
            params.rrn = rrn;
            msg.params = params;
            String jsonMessage = gson.toJson(msg);
            byte[] data = jsonMessage.getBytes("UTF-8");
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(data);
            outStream.write(0);
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Sends method "Verify" with only merchantId in params; amount, discount and rrn stay null and
     * are left out of the JSON.
     */
    public byte[] closeShift(String merchantID){
        try {
            Message msg = new Message();
            msg.method = "Verify";
            msg.step = 0;
            Params params = new Params();
            params.merchantId = merchantID;
            msg.params = params;
            String jsonMessage = gson.toJson(msg);
            byte[] data = jsonMessage.getBytes("UTF-8");
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(data);
            outStream.write(0);
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Asks for the last status message code: params carry only msgType "getLastStatMsgCode", and
     * no merchant id is sent.
     */
    public byte[] serviceMessage(){
        try {
            Message msg = new Message();
            msg.method = "ServiceMessage";
            msg.step = 0;
            Params params = new Params();
            params.msgType = "getLastStatMsgCode";
            msg.params = params;
            String jsonMessage = gson.toJson(msg);
            byte[] data = jsonMessage.getBytes("UTF-8");
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(data);
            outStream.write(0);
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Decodes the whole array as UTF-8 and parses it as a Message. Any exception, including
     * malformed JSON, yields null, and empty input also gives null because Gson returns null for
     * an empty document.
     */
    public Message getMessage(byte[] message) {
        try {
            String jsonMessage = new String(message, "UTF-8");
            return gson.fromJson(jsonMessage, Message.class);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Copies reply fields into a ResultData, renaming as it goes: invoiceNumber to invoice,
     * merchant (not merchantId) to merchantID, pan to cardNumber, approvalCode to
     * authorizationCode.
     */
    public ResultData getResultData(Message result) {
        ResultData rd = new ResultData();
        // If result or result.params is null, the first access throws. The catch logs it and the
        // ResultData is still returned, holding whatever fields were set before the failure (none
        // in that case).
        try {
            rd.setRrn(result.params.rrn);
            rd.setInvoice(result.params.invoiceNumber);
            rd.setReceipt(result.params.receipt);
            rd.setMerchantID(result.params.merchant);
            rd.setTerminalID(result.params.terminalId);
            rd.setCardNumber(result.params.pan);
            rd.setAuthorizationCode(result.params.approvalCode);
            rd.setBankAcquirer(result.params.bankaquirer);
            rd.setIssuerName(result.params.issuerName);
            // A signVerif of "1" sets isSignature true and any other non-null value sets it false;
            // null leaves the setter uncalled, so ResultData keeps its default.
            if (result.params.signVerif != null) {
                rd.setIsSignature(result.params.signVerif.equals("1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
        return rd;
    }
}
