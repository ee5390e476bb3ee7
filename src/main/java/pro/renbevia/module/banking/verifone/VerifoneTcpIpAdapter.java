/*
 * Runs card payments, refunds and shift closing on a payment terminal over TCP, taking JSON
 * requests and reporting outcomes to a web view as JavaScript calls. processJson starts a
 * background thread that opens a fresh socket to the configured address, parses the request and
 * hands it to closeShift, purchase or refund. Each of these writes a request frame built by
 * VerifoneUtils, then alternates read() calls with single-byte ACK writes. read() fills the shared
 * buff through readAll, which keeps receiving until a whole frame is buffered, and through isSMS,
 * which forwards intermediate status messages and reads again. The socket, streams, buff and buff0
 * are shared instance state, and the isRunning flag keeps processJson from starting a second
 * exchange while one is running.
 */
package pro.renbevia.module.banking.verifone;

import android.util.Base64;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.ResultData;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.Verifone;
import pro.renbevia.utils.Utils;

public class VerifoneTcpIpAdapter{

    Logger log=LoggerFactory.getLogger(VerifoneTcpIpAdapter.class);

    /**
     * Result types chosen by sendResult, which maps them to the success, error and status
     * JavaScript callbacks.
     */
    private static final int RESULT_OK=0;
    private static final int RESULT_ERROR=1;
    private static final int RESULT_STATUS=2;
    private static Gson gson=new Gson();
    private WebViewSender webViewSender=null;
    private VerifoneUtils verifoneUtils=null;
    private String ip="";
    private String port="2000";
    private Socket socket=null;
    private DataInputStream in=null;
    private DataOutputStream out=null;
    private BufferedReader br=null;
    private static final byte ACK=(byte)0x06;
    private static final byte NAK=(byte)0x15;
    /**
     * Shared receive buffer. Zero bytes after the data count as unused space, so trim finds the
     * end of a frame by stripping trailing zeros.
     */
    private byte[] buff=new byte[999999];
    /**
     * Holds a leading ACK or NAK that readAll removed from the front of buff, so isACK can still
     * see it after the frame has been shifted down.
     */
    private byte buff0=0;
    /**
     * Volatile because the calling thread sets it in processJson and the worker thread clears it.
     */
    private volatile boolean isRunning=false;
    private InitComponents.Verifone verifone=null;

    /**
     * The configuration object must be non-null, because its model is read at once to build
     * VerifoneUtils.
     */
    public VerifoneTcpIpAdapter(WebViewSender webViewSender, InitComponents.Verifone verifone){
        log.debug("VerifoneTcpIpAdapter");
        this.webViewSender=webViewSender;
        this.verifone=verifone;
        verifoneUtils=new VerifoneUtils(this.verifone.model);
    }

    /**
     * Returns at once, and the outcome arrives later through sendResult. While a request is
     * running, a new call is dropped without any callback. Because the method is synchronized, the
     * check and set of isRunning are atomic for concurrent callers.
     */
    public synchronized void processJson(String json) {
        if(!isRunning) {
            isRunning=true;
            try{
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Closes any socket left open by an earlier run before connecting
                            // again.
                            destroy();
                            InetAddress inetAddress=InetAddress.getByName(verifone.ip);
                            socket=new Socket(inetAddress,Integer.parseInt(verifone.port));
                            // Each blocking read waits at most 120000 ms, which is two minutes. A
                            // timeout throws inside in.read and is caught in readAll.
                            socket.setSoTimeout(120000);
                            OutputStream os=socket.getOutputStream();
                            in=new DataInputStream(socket.getInputStream());
                            out=new DataOutputStream(os);
                            Utils.sleep(250);
                            CardPaymentRequest cardPaymentRequest=gson.fromJson(json,CardPaymentRequest.class);
                            Verifone verifoneData=cardPaymentRequest.verifone;
                            // An unknown command matches no case, so the connection is opened and
                            // closed with no callback to the web view.
                            switch(verifoneData.command){
                                case "closeShift":
                                    closeShift(verifoneData.merchId);
                                break;
                                case "cardPayment":
                                    purchase(cardPaymentRequest);
                                break;
                                case "cardRefund":
                                    refund(verifoneData.refundData);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            sendResult(RESULT_ERROR,"");
                            destroy();
                            isRunning=false;
                        }
                        destroy();
                        // Clearing the flag last lets the next processJson call start a new
                        // exchange.
                        isRunning=false;
                    }
                }).start();
            }catch(Exception e) {
                e.printStackTrace();
                sendResult(RESULT_ERROR,"");
                isRunning=false;
            }
        }
    }

    /**
     * Sends the close-shift frame for the given merchant index, waits for the ACK, reads the
     * terminal's reply and acknowledges it. No callback is sent on any branch, and exceptions are
     * only printed.
     */
    private void closeShift(int idx){
        try{
            write(verifoneUtils.closeShift(idx));
            read();
            System.out.println("--"+bytesToHex(buff));
            if (isACK()) {
                read();
                write(ACK);//send ack
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void purchase(CardPaymentRequest cardPaymentRequest){
        System.out.println("purchase");
        ResultData paymentResult=new ResultData();
        try{
            // Amount in minor units, rounded to the nearest cent: 12.5 becomes 1250.
            write(verifoneUtils.purchase((int) Math.round(cardPaymentRequest.cashless * 100.0),verifone.currency,cardPaymentRequest.verifone.merchId));
            // The first read is expected to hold only the terminal's ACK for the request.
            read();
            if(isACK()) {
                // The second read is the terminal's first response frame. It is acknowledged
                // before its command is checked.
                read();
                write(ACK);//send ack
                if(verifoneUtils.getResultCommand(buff)==VerifoneUtils.PUR){
                    socket.setSoTimeout(120000);
                    // The third read waits for the final purchase frame, which carries the result
                    // code and the receipt.
                    read();
                    socket.setSoTimeout(120000);
                    // Checks whether the connection was shut down or closed while waiting. If so,
                    // the error callback is sent and the end-of-purchase exchange is skipped.
                    if(socket.isInputShutdown() || socket.isOutputShutdown() || socket.isClosed()) {
                        System.out.println("RESULT_ERROR");
                        sendResult(RESULT_ERROR,"");
                        return;
                    }else{
                        if(verifoneUtils.getResultCommand(buff)==VerifoneUtils.PUR){
                            int resultCode=verifoneUtils.getResultCode(buff);
                            // Trailing zero padding is removed before the result data is parsed.
                            paymentResult=verifoneUtils.getResultData(trim(buff));
                            // The receipt text is encoded to cp1251 bytes and then Base64 without
                            // line breaks, so it passes as one line of letters, digits, plus,
                            // slash and equals inside the quoted JavaScript string.
                            paymentResult.setReceipt(Base64.encodeToString(paymentResult.getReceipt().getBytes("cp1251"),Base64.NO_WRAP));
                            paymentResult.setAmount((int) Math.round(cardPaymentRequest.cashless * 100.0));
                            // The cast keeps only the low 8 bits, so a merchId of 300 becomes 44.
                            paymentResult.setMerchIdx((byte)cardPaymentRequest.verifone.merchId);
                            // Zero means success. Any other code goes to the error callback as a
                            // decimal string, so 5 gives error('5').
                            if(resultCode==0){
                                System.out.println("RESULT_OK "+resultCode);
                                // Both branches acknowledge the final frame, send end-of-purchase
                                // and read the terminal's reply before the callback.
                                write(ACK);
                                write(verifoneUtils.endPurchase());
                                read();
                                sendResult(RESULT_OK, gson.toJson(paymentResult));
                            }else{
                                System.out.println("RESULT_ERROR "+resultCode);
                                write(ACK);
                                write(verifoneUtils.endPurchase());
                                read();
                                sendResult(RESULT_ERROR,String.valueOf(resultCode));
                            }
                        }else{
                            sendResult(RESULT_ERROR, "");
                        }
                    }
                }else{
                    // The first response was not a purchase frame. It is acknowledged and reported
                    // as an error with no code.
                    System.out.println("RESULT_ERROR"+verifoneUtils.getResultCode(buff));
                    write(ACK);//send ack
                    sendResult(RESULT_ERROR,"");
                }
            }else{
                sendResult(RESULT_ERROR, "");
            }
            System.out.println("purchase was finished");
        }catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR,"");
        }
    }

    /**
     * Follows the same frame sequence as purchase, but checks for REF and ends with endRefund. No
     * read follows endRefund, and no amount or merchant index is added to the result.
     */
    private void refund(RefundData refundData){
        System.out.println("refund");
        ResultData refundResult=new ResultData();
        try{
            // The amount is passed exactly as stored in RefundData, without the scaling by 100
            // that purchase applies.
            write(verifoneUtils.refund(refundData.getAmount(),verifone.currency,refundData.getMerchIdx(),refundData.getRrn()));
            read();
            if(isACK()) {
                read();
                write(ACK);//send ack
                if(verifoneUtils.getResultCommand(buff)==VerifoneUtils.REF){
                    socket.setSoTimeout(120000);
                    read();
                    socket.setSoTimeout(120000);
                    if(socket.isInputShutdown() || socket.isOutputShutdown() || socket.isClosed()) {
                        System.out.println("RESULT_ERROR");
                        sendResult(RESULT_ERROR,"");
                        return;
                    }else{
                        if(verifoneUtils.getResultCommand(buff)==VerifoneUtils.REF){
                            int resultCode=verifoneUtils.getResultCode(buff);
                            refundResult=verifoneUtils.getResultData(trim(buff));
                            refundResult.setReceipt(Base64.encodeToString(refundResult.getReceipt().getBytes("cp1251"),Base64.NO_WRAP));
                            if(resultCode==0){
                                System.out.println("RESULT_OK");
                                write(ACK);
                                write(verifoneUtils.endRefund());
                                sendResult(RESULT_OK, gson.toJson(refundResult));
                            }else{
                                System.out.println("RESULT_ERROR "+resultCode);
                                write(ACK);
                                write(verifoneUtils.endRefund());
                                sendResult(RESULT_ERROR,String.valueOf(resultCode));
                            }
                        }else{
                            sendResult(RESULT_ERROR, "");
                        }
                    }
                }else{
                    System.out.println("RESULT_ERROR"+verifoneUtils.getResultCode(buff));
                    write(ACK);//send ack
                    sendResult(RESULT_ERROR,"");
                }
                System.out.println("refund was finished");
            }else{
                sendResult(RESULT_ERROR, "");
            }
        }catch (Exception e) {
            e.printStackTrace();
            sendResult(RESULT_ERROR,"");
        }
    }

    /**
     * Clears buff before each frame so trim measures only newly received data. If input is already
     * shut or the socket is closed, it returns early and leaves the previous frame in buff.
     */
    private void read(){
        try{
            if(socket.isInputShutdown() || socket.isClosed()) return;
            Arrays.fill(buff, (byte)0);
            readAll();
            // Runs after every frame, so status frames are used up here and callers only see the
            // next frame that is not a status frame.
            isSMS();
        }catch(Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    // Keeps appending incoming data until the frame ends with ETX before the last byte
    private void readAll(){
        try{
            // Keeps what was already received, because in.read below overwrites buff from index 0.
            byte[] buffT=trim(buff);
            // n is the count of bytes read. At end of stream n is -1, Arrays.copyOf then throws
            // NegativeArraySizeException, and the catch below handles it.
            int n=in.read(buff);
            byte[] buffTemp=Arrays.copyOf(buff,n);
            System.out.println("< "+bytesToHex(buffTemp));
            buff=Bytes.concat(buffT,buffTemp);
            // Pads buff back to 999999 bytes so trailing zeros again mark the end of the data.
            buff=Arrays.copyOf(buff,999999);
            buffTemp=trim(buff);
            // A single received byte is a lone ACK or NAK and counts as complete, so it is left at
            // buff[0] for isACK.
            if(buffTemp.length!=1) {
                // An ACK or NAK in front of a frame moves to buff0 and is cut off, so the frame
                // starts at index 0 and the ETX check below lines up.
                if(buff[0] == ACK || buff[0] == NAK) {
                    buff0=buff[0];
                    buff=Arrays.copyOfRange(buff, 1, buff.length);
                    buffTemp=trim(buff);
                }
                // A frame is complete when ETX is the second-to-last byte, with exactly one byte
                // after it. Otherwise it recurses, one stack level for each partial chunk.
                if(buffTemp.length<2 || buff[buffTemp.length-2] != Message.ETX)
                    readAll();
                else System.out.println("<- "+bytesToHex(buffTemp));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the buffered frame is a status message, its text goes to the status callback, the frame
     * is acknowledged and the next frame is read. That frame may be another status message,
     * handled by the same read and isSMS cycle.
     */
    private void isSMS(){
        if(verifoneUtils.getResultCommand(buff)==VerifoneUtils.SMS){
            String smsMsg=verifoneUtils.getResultSMSMessage(buff);
            if(smsMsg!=null) sendResult(RESULT_STATUS, smsMsg);
            write(ACK);
            read();
        }
    }

    /**
     * Returns true if buff starts with ACK or if an ACK was stripped earlier. buff0 is cleared
     * either way, so a stripped ACK counts for one check only.
     */
    private boolean isACK(){
        if(buff[0]==ACK || buff0==ACK){
            buff0=0;
            return true;
        }else{
            buff0=0;
            return false;
        }
    }

    /**
     * Returns a copy without trailing zero bytes. An all-zero array gives an empty array.
     */
    private byte[] trim(byte[] bytes){
        int i=bytes.length - 1;
        while(i >= 0 && bytes[i]==0)
            --i;
        return Arrays.copyOf(bytes,i + 1);
    }

    /**
     * Does nothing when there is no socket. A write failure closes the connection through destroy.
     */
    private void write(byte[] b){
        if(socket==null) return;
        if(!socket.isOutputShutdown() && !socket.isClosed()) {
            try{
                System.out.println("-> "+bytesToHex(b));
                out.write(b);
                out.flush();
            }catch(Exception e) {
                e.printStackTrace();
                destroy();
            }
        }
    }

    /**
     * Single-byte form, used for ACK replies.
     */
    private void write(byte b){
        if(!socket.isOutputShutdown() && !socket.isClosed()) {
            try{
                System.out.println("-> "+String.format("%02X",b));
                out.write(b);
                out.flush();
            }catch(Exception e) {
                e.printStackTrace();
                destroy();
            }
        }
    }

    /**
     * Builds a JavaScript call with the message in single quotes. A null message becomes the text
     * null, and an unknown type sends nothing. For example, it's becomes it\'s after escaping.
     */
    private void sendResult(int type,String mes){
        // escape for a single-quoted JavaScript string literal
        if(mes!=null) mes=mes.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
        switch(type){
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ip.success('"+mes+"');");
            break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ip.error('"+mes+"');");
            break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.android_verifone_ip.status('"+mes+"');");
            break;
        }
    }

    /**
     * shutdownInput and shutdownOutput come before close. Because close is in the finally block,
     * the socket is closed and set to null even if a shutdown call throws.
     */
    public void destroy(){
        System.out.println("destroy");
        try{
            if(socket!=null && !socket.isClosed()){
                try{
                    socket.shutdownInput();
                    socket.shutdownOutput();
                }finally{
                    socket.close();
                    socket=null;
                }
            }
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops sign
     * extension, so the byte -1 becomes 255 and then "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
