/*
 * Runs card purchases, refunds and shift settlements against a payment terminal through BPOSLib
 * over TCP, and reports each outcome to a web page as a JavaScript call string sent through
 * WebViewSender. Each public method starts one AsyncTask, which opens a connection, sends a
 * command, polls LastResult every pollIntervalMs until it leaves 0x02, and then either collects
 * the result fields or reports the error code. Between polls, purchase and refund forward non-zero
 * status codes to the page. The isStarted flag is shared by every task and blocks new commands
 * while one runs. The isPrivatBank and isNoPrinter flags choose which command sequence a task runs
 * and whether a Base64 receipt is added to the result.
 */
package pro.renbevia.module.banking.ingenico.bpos;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.Ingenico;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.ResultData;

import ua.com.bkc.bposlib.BPOSLib;

/**
 * Holds one terminal endpoint and two mode flags for its lifetime. Its tasks run off the calling
 * thread and talk to the page only through sendResult, so a caller learns an outcome only through
 * the success, error or status callbacks on the page.
 */
public class BPosCommands {
    private static final String TAG = "BPosCommands";

    /**
     * Receives every outcome as a complete JavaScript statement built in sendResult.
     */
    private WebViewSender webViewSender;

    /**
     * Passed as a string to every CommOpenTCP call, including the reopened connections in the
     * receipt paths and the separate connection in getMerchIdxs.
     */
    private String ip;

    private String port;

    /**
     * Chosen once in the constructor; each task checks it to pick one of its two command
     * sequences, which differ in the commands used and in how the receipt is fetched.
     */
    private boolean isPrivatBank;

    /**
     * When true, a successful operation also requests the current receipt and adds it
     * Base64-encoded to the result JSON; when false, the success callback is sent without a
     * receipt.
     */
    private boolean isNoPrinter;

    /**
     * Set to true at the start of each task's branch and back to false at its end or in its catch
     * block; purchase, refund and closeShift do nothing while it is true, so only one terminal
     * exchange is started at a time.
     */
    private boolean isStarted = false;

    /**
     * Sleep between LastResult checks in every polling loop; the loops have no count limit, so a
     * result that stays 0x02 keeps the task running.
     */
    private long pollIntervalMs = 2000;

    /**
     * Sleep inserted before follow-up commands such as Confirm and ReqCurrReceipt, and after a
     * connection is closed before it is reopened.
     */
    private long commandPauseMs = 2000;

    /**
     * Local selectors for the page callback in sendResult, not values returned by the terminal.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;

    /**
     * Turns ResultData into the JSON text passed to the success callback.
     */
    private Gson gson = new Gson();

    static Logger log = LoggerFactory.getLogger(BPosCommands.class);

    /**
     * Uses the given endpoint; the port is kept as a string because CommOpenTCP receives it in
     * that form.
     */
    public BPosCommands(WebViewSender webViewSender, String ip, String port, boolean isPrivatBank, boolean isNoPrinter) {
        this.webViewSender = webViewSender;
        this.ip = ip;
        this.port = port;
        this.isPrivatBank = isPrivatBank;
        this.isNoPrinter = isNoPrinter;
    }

    public BPosCommands(WebViewSender webViewSender, boolean isPrivatBank, boolean isNoPrinter) {
        this.webViewSender = webViewSender;
        this.ip = "127.0.0.1";
        this.port = Integer.toString(9599);
        this.isPrivatBank = isPrivatBank;
        this.isNoPrinter = isNoPrinter;
    }

    /**
     * Ignored without any callback while another task is running; otherwise the purchase runs on a
     * PurchaseTask.
     */
    public void purchase(CardPaymentRequest cpr) {
        if (!isStarted) {
            new PurchaseTask().execute(cpr);
        }
    }

    /**
     * Besides the isStarted guard, the refund is dropped silently when the data or its RRN is
     * null, so the page gets no error callback in those cases.
     */
    public void refund(RefundData rd) {
        if (!isStarted) {
            if (rd != null) {
                if (rd.getRrn() != null) {
                    new RefundTask().execute(rd);
                }
            }
        }
    }

    /**
     * Starts a settlement for the merchant index in the given object, unless another task is
     * running.
     */
    public void closeShift(Ingenico ingenico) {
        if (!isStarted) {
            new CloseShiftTask().execute(ingenico);
        }
    }

    /**
     * Wraps s in single quotes inside a call to success, error or status on the page object; s is
     * inserted as given. A result value other than the three constants sends nothing.
     */
    private void sendResult(int result, String s) {
        switch (result) {
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bpos_sdk_ua.success('" + s + "');");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bpos_sdk_ua.error('" + s + "');");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.protocols.android_ingenico_bpos_sdk_ua.status('" + s + "');");
                break;
        }
    }

    /**
     * When LastErrorCode is 0x04, the page receives ResponseCode instead; for any other code it
     * receives LastErrorCode itself. Both paths log the codes.
     */
    private void sendError(BPOSLib manager) {
        if (manager.LastErrorCode() == 0x04) {
            sendResult(RESULT_ERROR, String.valueOf(manager.ResponseCode()));
            log.error("LastErrorCode: " + manager.LastErrorCode() + "; ResponseCode: " + manager.ResponseCode());
        } else {
            sendResult(RESULT_ERROR, String.valueOf(manager.LastErrorCode()));
            log.error("LastErrorCode: " + manager.LastErrorCode() + "; ");
        }
    }

    /**
     * A LastStatMsgCode of 0 is not forwarded, so the page only sees non-zero status codes;
     * repeated codes are sent again on each poll.
     */
    private void sendStatus(BPOSLib manager) {

        if (manager.LastStatMsgCode() != 0) {
            sendResult(RESULT_STATUS, String.valueOf(manager.LastStatMsgCode()));
        }
    }

    /**
     * An interrupt only prints the stack trace and returns early; the flag is cleared, so a
     * polling loop that calls this keeps looping.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one purchase per execute call; only the first request passed to execute is used.
     */
    class PurchaseTask extends AsyncTask<CardPaymentRequest, String/*Progress*/, Void/*Result*/> {

        /**
         * Sends exactly one callback on each path that finishes without an exception: success with
         * the ResultData JSON, or error from sendError. The connection is closed and BPOSLib
         * uninitialized after both outcomes.
         */
        @Override
        protected Void doInBackground(CardPaymentRequest... cardPaymentRequests) {
            try {
                // In this branch purchase, Confirm and the receipt request all share one
                // connection.
                if (isPrivatBank) {
                    isStarted = true;
                    BPOSLib manager = new BPOSLib();
                    // Only a return of 0 from CommOpenTCP counts as connected; any other value
                    // sends an error and skips straight to cleanup.
                    if (manager.CommOpenTCP(ip, port) == 0) {
                        CardPaymentRequest cardPaymentRequest = cardPaymentRequests[0];

                        // The amount is sent in hundredths, rounded to the nearest unit: 12.34
                        // becomes 1233.9999999999998 after the multiply and Math.round gives 1234.
                        // The byte cast keeps the low eight bits, so a merchId of 200 is sent as
                        // -56.
                        manager.Purchase((int) Math.round(cardPaymentRequest.cashless * 100.0), 0, (byte) cardPaymentRequest.ingenico.merchId);

                        // Polls until LastResult leaves 0x02, sleeping pollIntervalMs (2000 ms by
                        // default) between checks and forwarding any non-zero status code to the
                        // page. The wait has no upper bound.
                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                            sendStatus(manager);
                        }
                        // The transaction fields are read right after the purchase result and
                        // before Confirm, and the result is built from those values.
                        if (manager.LastResult() == 0x00) {

                            ResultData resultData = new ResultData();
                            resultData.setAmount(manager.Amount());
                            resultData.setMerchIdx((byte) cardPaymentRequest.ingenico.merchId);
                            resultData.setRrn(manager.RRN());
                            resultData.setAuthorizationCode(manager.AuthCode());
                            resultData.setInvoice(String.valueOf(manager.InvoiceNum()));
                            resultData.setCardNumber(manager.PAN());
                            resultData.setMerchantID(manager.MerchantID());
                            resultData.setTerminalID(manager.TerminalID());
                            resultData.setIssuerName(manager.IssueName());
                            // Only a SignVerif value of exactly 1 sets the signature flag; any
                            // other value gives false.
                            resultData.setSignature(manager.SignVerif() == 1);

                             // A pause of commandPauseMs separates each follow-up command from the
                             // previous exchange.
                             sleep(commandPauseMs);
                            // Confirm is polled the same way, and success is reported only if its
                            // own LastResult is 0x00.
                            manager.Confirm();
                            while (manager.LastResult() == 0x02) {
                                sleep(pollIntervalMs);
                                sendStatus(manager);
                            }
                            if (manager.LastResult() == 0x00) {
                                // Here the receipt is requested on the same open connection,
                                // unlike the other branch.
                                if (isNoPrinter) {
                                    sleep(commandPauseMs);
                                    manager.ReqCurrReceipt();

                                    while (manager.LastResult() == 0x02) {
                                        sleep(pollIntervalMs);
                                        sendStatus(manager);
                                    }
                                    if (manager.LastResult() == 0x00) {
                                        String receipt = manager.Receipt();
                                        try {
                                            // NO_WRAP yields one unbroken Base64 line. If the
                                            // UTF-8 conversion throws, the receipt stays unset and
                                            // success is still sent.
                                            resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                        sendResult(RESULT_OK, gson.toJson(resultData));
                                    } else {
                                        sendError(manager);
                                    }
                                } else {
                                    // With a printer, success is sent as soon as Confirm returns
                                    // 0x00, without a receipt.
                                    sendResult(RESULT_OK, gson.toJson(resultData));
                                }
                            } else {
                                // A failed Confirm only reports the error; Cancel is sent only
                                // when the purchase itself fails.
                                sendError(manager);
                            }
                        } else {
                            // The error is reported first, then Cancel is sent over the still-open
                            // connection before cleanup.
                            sendError(manager);
                            manager.Cancel();
                        }
                    } else {
                        // The error codes come from the same BPOSLib instance whose connection
                        // attempt failed.
                        sendError(manager);
                    }
                    // Reached on every path that does not throw, so the connection is closed and
                    // the flag cleared after success and failure alike.
                    manager.CommClose();
                    BPOSLib.UninitializeBPOS();
                    isStarted = false;
                } else {
                    // Same purchase and Confirm steps as the other branch; only the receipt path
                    // differs, as the comments below describe.
                    isStarted = true;
                    BPOSLib manager = new BPOSLib();
                    if (manager.CommOpenTCP(ip, port) == 0) {
                        CardPaymentRequest cardPaymentRequest = cardPaymentRequests[0];

                        manager.Purchase((int) Math.round(cardPaymentRequest.cashless * 100.0), 0, (byte) cardPaymentRequest.ingenico.merchId);

                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                            sendStatus(manager);
                        }
                        if (manager.LastResult() == 0x00) {

                            ResultData resultData = new ResultData();
                            resultData.setAmount(manager.Amount());
                            resultData.setMerchIdx((byte) cardPaymentRequest.ingenico.merchId);
                            resultData.setRrn(manager.RRN());
                            resultData.setAuthorizationCode(manager.AuthCode());
                            resultData.setInvoice(String.valueOf(manager.InvoiceNum()));
                            resultData.setCardNumber(manager.PAN());
                            resultData.setMerchantID(manager.MerchantID());
                            resultData.setTerminalID(manager.TerminalID());
                            resultData.setIssuerName(manager.IssueName());
                            resultData.setSignature(manager.SignVerif() == 1);

                            sleep(commandPauseMs);
                            manager.Confirm();


                            while (manager.LastResult() == 0x02) {
                                sleep(pollIntervalMs);
                                sendStatus(manager);
                            }
                            // Without a printer, a confirmed sale is sent only after the receipt
                            // is fetched over a new connection. Otherwise success depends on
                            // LastResult after Confirm.
                            if (isNoPrinter && manager.LastResult() == 0x00) {
                                // Reconnect before requesting the receipt
                                manager.CommClose();
                                sleep(commandPauseMs);
                                // After reopening, LastResult is checked again before the receipt
                                // is requested; a value other than 0x00 sends an error instead.
                                if (manager.CommOpenTCP(ip, port) == 0) {
                                    if (manager.LastResult() == 0x00) {

                                        sleep(commandPauseMs);
                                        manager.ReqCurrReceipt();
                                        while (manager.LastResult() == 0x02) {
                                            sleep(pollIntervalMs);
                                            sendStatus(manager);
                                        }
                                        if (manager.LastResult() == 0x00) {
                                            String receipt = manager.Receipt();
                                            try {
                                                resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            // Writes the same JSON that is about to be sent to the
                                            // Android log under the tag BPOSLib.
                                            Log.d("BPOSLib", gson.toJson(resultData));

                                            sendResult(RESULT_OK, gson.toJson(resultData));

                                        } else {
                                            sendError(manager);
                                        }
                                    } else {
                                        sendError(manager);
                                    }
                                } else {
                                    sendError(manager);
                                }
                            } else {
                                // Reached with a printer, or when Confirm did not return 0x00; the
                                // page gets success or the Confirm error.
                                if (manager.LastResult() == 0x00) {
                                    sendResult(RESULT_OK, gson.toJson(resultData));
                                } else {
                                    sendError(manager);
                                }
                            }
                        } else {
                            sendError(manager);
                            manager.Cancel();
                        }
                    } else {
                        sendError(manager);
                    }
                    // Closes whichever connection is open at this point, the first one or the
                    // reopened one.
                    manager.CommClose();
                    BPOSLib.UninitializeBPOS();
                    isStarted = false;
                }
            } catch (Exception e) {
                // Clearing the flag here keeps later calls from being blocked after an exception,
                // but the page receives no callback for this failure.
                isStarted = false;
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Logs the first progress value at debug level.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            log.debug(values[0]);
        }
    }

    /**
     * Runs one refund per execute call using the first RefundData; both branches need its RRN,
     * which refund checks for null.
     */
    class RefundTask extends AsyncTask<RefundData, String/*Progress*/, Void/*Result*/> {

        @Override
        protected Void doInBackground(RefundData... rds) {
            try {
                if (isPrivatBank) {
                    // This branch does not send Refund: it sends PurchaseService to the first
                    // merchant index whose terminal info entry is REFUND, and the RefundData
                    // merchant index is not used.
                    isStarted = true;
                    // Terminal info is read over a separate connection that getMerchIdxs opens and
                    // closes itself. The commandPauseMs pause follows before this task opens its
                    // own connection.
                    List<Integer> refundMerchIdxs = getMerchIdxs("REFUND");
                    sleep(commandPauseMs);

                    BPOSLib manager = new BPOSLib();

                    if (manager.CommOpenTCP(ip, port) == 0) {

                        RefundData rd = rds[0];
                        // The amount is passed as given, without the hundredths conversion done
                        // for purchases.
                        int amount = rd.getAmount();
                        String rrn = rd.getRrn();
                        ResultData resultData = new ResultData();
                        if (!refundMerchIdxs.isEmpty()) {

                            // Refund is performed as a purchase service on the refund merchant
                            manager.PurchaseService(refundMerchIdxs.get(0).byteValue(), amount, "0054//" + rrn);
                        }

                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                            sendStatus(manager);
                        }
                        // No Confirm is sent in this branch; a 0x00 result leads straight to the
                        // receipt request or to success.
                        if (manager.LastResult() == 0x00) {
                            resultData.setAmount(manager.Amount());
                            // The index reported back is the refund merchant index found by
                            // getMerchIdxs, not the one in RefundData.
                            resultData.setMerchIdx(refundMerchIdxs.get(0).byteValue());
                            resultData.setRrn(manager.RRN());
                            resultData.setAuthorizationCode(manager.AuthCode());
                            resultData.setInvoice(String.valueOf(manager.InvoiceNum()));
                            resultData.setCardNumber(manager.PAN());
                            resultData.setMerchantID(manager.MerchantID());
                            resultData.setTerminalID(manager.TerminalID());
                            resultData.setIssuerName(manager.IssueName());
                            resultData.setSignature(manager.SignVerif() == 1);

                            if (isNoPrinter) {
                                sleep(commandPauseMs);
                                manager.ReqCurrReceipt();
                                while (manager.LastResult() == 0x02) {
                                    sleep(pollIntervalMs);
                                    sendStatus(manager);
                                }
                                if (manager.LastResult() == 0x00) {
                                    String receipt = manager.Receipt();
                                    try {
                                        resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    sendResult(RESULT_OK, gson.toJson(resultData));
                                } else {
                                    sendError(manager);
                                }
                            } else {
                                sendResult(RESULT_OK, gson.toJson(resultData));
                            }
                        } else {
                            sendError(manager);
                            // A failed refund command is followed by Cancel on the same
                            // connection.
                            manager.Cancel();
                        }
                    } else {
                        sendError(manager);
                    }
                    manager.CommClose();
                    BPOSLib.UninitializeBPOS();

                    isStarted = false;
                } else {
                    // Sends Refund with the amount, 0, the RefundData merchant index and its RRN,
                    // then confirms it the same way a purchase is confirmed in the other branch.
                    isStarted = true;
                    BPOSLib manager = new BPOSLib();

                    if (manager.CommOpenTCP(ip, port) == 0) {

                        RefundData rd = rds[0];
                        int amount = rd.getAmount();
                        // Read once and reused both for the Refund command and for the merchIdx in
                        // the result.
                        byte merchIdx = rd.getMerchIdx();
                        manager.Refund(amount, 0, merchIdx, rd.getRrn());
                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                            sendStatus(manager);
                        }
                        if (manager.LastResult() == 0x00) {

                            ResultData resultData = new ResultData();
                            resultData.setAmount(manager.Amount());
                            resultData.setMerchIdx(merchIdx);
                            resultData.setRrn(manager.RRN());
                            resultData.setAuthorizationCode(manager.AuthCode());
                            resultData.setInvoice(String.valueOf(manager.InvoiceNum()));
                            resultData.setCardNumber(manager.PAN());
                            resultData.setMerchantID(manager.MerchantID());
                            resultData.setTerminalID(manager.TerminalID());
                            resultData.setIssuerName(manager.IssueName());
                            resultData.setSignature(manager.SignVerif() == 1);

                            sleep(commandPauseMs);
                            manager.Confirm();
                            while (manager.LastResult() == 0x02) {
                                sleep(pollIntervalMs);
                                sendStatus(manager);
                            }
                            // Mirrors the purchase flow: with no printer and a confirmed refund,
                            // the receipt comes from a new connection; otherwise success depends
                            // on Confirm's LastResult.
                            if (isNoPrinter && manager.LastResult() == 0x00) {
                                // Reconnect before requesting the receipt
                                manager.CommClose();
                                sleep(commandPauseMs);

                                if (manager.CommOpenTCP(ip, port) == 0) {
                                    // The state is checked again on the new connection before
                                    // ReqCurrReceipt is sent.
                                    if (manager.LastResult() == 0x00) {
                                        sleep(commandPauseMs);
                                        manager.ReqCurrReceipt();
                                        while (manager.LastResult() == 0x02) {
                                            sleep(pollIntervalMs);
                                            sendStatus(manager);
                                        }
                                        if (manager.LastResult() == 0x00) {
                                            String receipt = manager.Receipt();
                                            try {
                                                resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                            sendResult(RESULT_OK, gson.toJson(resultData));
                                        } else {
                                            sendError(manager);
                                        }
                                    } else {
                                        sendError(manager);
                                    }
                                } else {
                                    sendError(manager);
                                }
                            } else {
                                // Failed Confirm results report only the error; Cancel is not sent
                                // here.
                                if (manager.LastResult() == 0x00) {
                                    sendResult(RESULT_OK, gson.toJson(resultData));
                                } else {
                                    sendError(manager);
                                }
                            }
                        } else {
                            sendError(manager);
                            manager.Cancel();
                        }
                    } else {
                        sendError(manager);
                    }
                    manager.CommClose();
                    BPOSLib.UninitializeBPOS();
                    isStarted = false;
                }
            } catch (Exception e) {
                isStarted = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            log.debug(values[0]);
        }
    }

    /**
     * Settles the batch for one merchant index; unlike the other tasks, none of its polling loops
     * forward status codes to the page.
     */
    class CloseShiftTask extends AsyncTask<Ingenico, String/*Progress*/, Void/*Result*/> {

        @Override
        protected Void doInBackground(Ingenico... ingenicos) {
            try {
                Ingenico ingenico = ingenicos[0];
                if (isPrivatBank) {
                    isStarted = true;
                    BPOSLib manager = new BPOSLib();

                    if (manager.CommOpenTCP(ip, port) == 0) {

                        // The merchant index is cut to a byte in the same way as in a purchase.
                        manager.Settlement((byte) ingenico.merchId);
                        // Only LastResult is polled here; sendStatus is not called, so the page
                        // sees no status during settlement.
                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                        }
                        if (manager.LastResult() == 0x00) {
                            if (isNoPrinter) {
                                sleep(commandPauseMs);
                                manager.ReqCurrReceipt();

                                while (manager.LastResult() == 0x02) {
                                    sleep(pollIntervalMs);
                                }
                                if (manager.LastResult() == 0x00) {

                                    ResultData resultData = new ResultData();
                                    String receipt = manager.Receipt();
                                    try {
                                        resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    sendResult(RESULT_OK, gson.toJson(resultData));
                                } else {
                                    sendError(manager);
                                }
                            } else {
                                // With a printer, a successful settlement sends success with an
                                // empty string rather than JSON.
                                sendResult(RESULT_OK, "");
                            }
                        } else {
                            sendError(manager);
                            // A failed settlement is reported and then cancelled on the open
                            // connection.
                            manager.Cancel();
                        }
                    } else {
                        sendError(manager);
                    }
                    manager.CommClose();
                    BPOSLib.UninitializeBPOS();
                    isStarted = false;
                } else {
                    isStarted = true;
                    BPOSLib manager = new BPOSLib();
                    if (manager.CommOpenTCP(ip, port) == 0) {
                        manager.Settlement((byte) ingenico.merchId);
                        while (manager.LastResult() == 0x02) {
                            sleep(pollIntervalMs);
                        }
                        // Without a printer, a settled batch has its receipt requested over a
                        // reopened connection. Otherwise the outcome is LastResult after
                        // Settlement.
                        if (isNoPrinter && manager.LastResult() == 0x00) {
                            // Reconnect before requesting the receipt
                            manager.CommClose();
                            sleep(commandPauseMs);
                            if (manager.CommOpenTCP(ip, port) == 0) {
                                if (manager.LastResult() == 0x00) {
                                    sleep(commandPauseMs);
                                    manager.ReqCurrReceipt();
                                    while (manager.LastResult() == 0x02) {
                                        sleep(pollIntervalMs);
                                    }
                                    if (manager.LastResult() == 0x00) {
                                        ResultData resultData = new ResultData();
                                        String receipt = manager.Receipt();
                                        try {
                                            resultData.setReceipt(Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                        sendResult(RESULT_OK, gson.toJson(resultData));
                                    } else {
                                        sendError(manager);
                                    }
                                } else {
                                    // Unlike the purchase and refund receipt paths, this failure
                                    // is also followed by Cancel on the reopened connection.
                                    sendError(manager);
                                    manager.Cancel();
                                }
                            } else {
                                sendError(manager);
                            }
                        } else {
                            if (manager.LastResult() == 0x00) {
                                // Same empty success value as in the other branch when no receipt
                                // is fetched.
                                sendResult(RESULT_OK, "");
                            } else {
                                sendError(manager);
                            }
                        }
                    } else {
                        sendError(manager);
                    }
                    manager.CommClose();
                    // Runs after success and failure alike on every path that does not throw.
                    BPOSLib.UninitializeBPOS();

                    isStarted = false;
                }
            } catch (Exception e) {
                isStarted = false;
                e.printStackTrace();
            }
            return null;
        }
    }

    // Collects the merchant indexes from the terminal info whose entries match the given type.
    private List<Integer> getMerchIdxs(String merchType) {
        // Stays empty when the connection or POSGetInfo fails; in those cases an error callback is
        // also sent to the page.
        List<Integer> merchIdxs = new ArrayList<>();
        BPOSLib manager = new BPOSLib();

        // Uses its own BPOSLib instance and connection and closes both before returning, so the
        // caller has to open a separate connection for its command.
        if (manager.CommOpenTCP(ip, port) == 0) {

            manager.POSGetInfo();

            while (manager.LastResult() == 0x02) {
                sleep(pollIntervalMs);
            }

            if (manager.LastResult() == 0x00) {

                // Entry 0 of the split is skipped, and each returned index is the entry's position
                // in the split. For example, if the split gives ["a", "SHOP", "REFUND"], a REFUND
                // lookup returns [2].
                String[] posCapabilities = manager.TerminalInfo().split("/");

                // Only REFUND, BONUS and SHOP are recognised; any other type leaves the list empty
                // without an error callback.
                switch (merchType) {
                    case "REFUND":
                        for (int i = 1; i < posCapabilities.length; i += 1) {
                            // REFUND needs an exact match of the whole entry, while the other two
                            // types test only a single character.
                            if (posCapabilities[i].equals("REFUND")) {
                                merchIdxs.add(i);
                            }
                        }
                        break;
                    case "BONUS":
                        for (int i = 1; i < posCapabilities.length; i += 1) {
                            // BONUS picks entries whose fifth character is '2'; SHOP below picks
                            // those whose fifth character is '0'.
                            if (posCapabilities[i].charAt(4) == '2') {
                                merchIdxs.add(i);
                            }
                        }
                        break;
                    case "SHOP":
                        for (int i = 1; i < posCapabilities.length; i += 1) {
                            if (posCapabilities[i].charAt(4) == '0') {
                                merchIdxs.add(i);
                            }
                        }
                        break;
                }
            } else {
                sendError(manager);
            }
        } else {
            sendError(manager);
        }
        manager.CommClose();
        // Runs before the calling task creates its own BPOSLib instance, so the refund flow goes
        // through two initialise and uninitialise cycles.
        BPOSLib.UninitializeBPOS();
        return merchIdxs;
    }
}
