/*
 * Drives a Bluetooth card reader through the MiniPosManager SDK on behalf of a web page and
 * reports each outcome back as a JavaScript call. processJson records the command, then
 * startTransaction or startReversTransaction stores its inputs and asks the SDK to initialise the
 * pinpad. When pinpadConnectionListener hears that the connection succeeded, it starts the payment
 * or reversal named by COMMAND. The transaction, reverse and service-error listeners turn the
 * SDK's answers into sendResult calls. The isTransaction and isConnecting flags, shared by all
 * callbacks, keep a second request from starting while one is running.
 */
package pro.renbevia.module.banking.miniPosPrivat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import me.drakeet.support.toast.ToastCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.R;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat.MPosPrivat;
import pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat.RefundData;
import pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat.ResultData;

import ua.tallerex.dio.minipos.MiniPosManager;
import ua.tallerex.dio.minipos.interfaces.MiniPosConnectionListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosReverseListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosServiceErrorListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosTransactionListener;
import ua.tallerex.dio.minipos.models.Transaction;
import ua.tallerex.dio.minipos.models.TransactionData;

public class MPosPrivatAdapter {

    /**
     * Type codes for sendResult, each selecting one JavaScript function in its switch.
     */
    private static final int MESSAGE_OK = 3;
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_STATUS = 2;
    private static final int MESSAGE_ERROR = 4;
    /**
     * Request codes handed to Android with the location-permission and enable-Bluetooth requests;
     * the activity receives the user's answer tagged with them.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    Logger log = LoggerFactory.getLogger(MPosPrivatAdapter.class);
    /**
     * token configures the SDK in the constructor; mac is the reader's Bluetooth address used by
     * connectToDevice.
     */
    private String token;
    private String mac;
    private Activity activity;
    /**
     * Inputs saved by startTransaction and read later by the connection callback, which runs
     * asynchronously after initPinpad.
     */
    private Double mAmount;
    private String mPurpose;
    private Transaction mTransaction;
    private String mReceipt;
    private WebViewSender webViewSender;
    /**
     * Set by startReversTransaction only after its sn and id are checked non-empty, then read by
     * the connection callback to start the reversal.
     */
    private RefundData refundData;
    /**
     * True from the start of a payment or reversal until a listener reports its end, a failure or
     * a release; while it is set, new requests are ignored.
     */
    private boolean isTransaction;
    /**
     * True only while connectToDevice's own connection attempt is pending; it also blocks new
     * requests and repeated reconnects.
     */
    private boolean isConnecting;
    /**
     * The command the pending connection acts on; processJson changes it only when no operation or
     * connection is in progress.
     */
    private String COMMAND;

    private MiniPosConnectionListener pinpadConnectionListener = new MiniPosConnectionListener() {
        // Fires after initPinpad, or a forwarded reconnect, succeeds and starts the operation
        // COMMAND names; an unrecognised command clears isTransaction so the adapter is idle
        // again.
        @Override
        public void onConnectionSuccess(String s) {
            isTransaction = true;
            if (COMMAND.equals("cardPayment")) {
                MiniPosManager.getInstance().startTransaction(mAmount, mPurpose, transactionListener);
            } else if (COMMAND.equals("cardRefund")) {
                MiniPosManager.getInstance().reverse(refundData.getSn(), refundData.getId(), reverseListener);
            } else {
                isTransaction = false;
            }
        }

        @Override
        public void onConnectionFailed() {
            // A failed connect falls back to connecting to the stored MAC directly; the
            // isConnecting check in connectToDevice keeps repeated failures from launching
            // overlapping attempts.
            isTransaction = false;
            connectToDevice();
        }

        @Override
        public void onDeviceRelease() {
            // Releasing the device ends any running operation and reports the disconnection to the
            // page as an error.
            isTransaction = false;
            sendResult(RESULT_ERROR, "Термінал відключений");
        }

        @Override
        public void onBluetoothRequest() {

        }
    };

    private MiniPosTransactionListener transactionListener = new MiniPosTransactionListener() {
        @Override
        public void onExeption(String errorMessage) {
            isTransaction = false;
            sendResult(RESULT_ERROR, errorMessage);
        }

        @Override
        public void onUpdateUserInterface(String statusMessage) {
            // Multi-line status text is flattened to one line with spaces before it is sent as a
            // status update.
            String s = statusMessage.replaceAll("\n", " ");
            sendResult(RESULT_STATUS, s);
        }

        // Only a result equal to "ok" counts as success. A present result with any other value
        // reports the SDK's user message as an error, and missing transaction data is reported as
        // a cancellation.
        @Override
        public void onTransactionFinish(Transaction transaction) {
            isTransaction = false;
            log.debug("onTransactionFinish");
            mTransaction = transaction;
            ResultData result = new ResultData();
            TransactionData data = transaction.getTransactionData();
            if (data != null) {
                if (data.getResult().equals("ok")) {
                    mReceipt = transaction.getTransactionData().getReceipt();
                    String string64 = null;
                    try {
                        log.debug(mReceipt);
                        // NO_WRAP gives one line of Base64 with no line breaks; if encoding
                        // throws, string64 stays null and the success JSON carries no receipt key.
                        string64 = Base64.encodeToString(mReceipt.getBytes("UTF-8"), Base64.NO_WRAP);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // This local RefundData, not the field, carries the serial number and id that
                    // a later cardRefund request must supply for startReversTransaction to accept
                    // it.
                    RefundData refundData = new RefundData();
                    refundData.setId(transaction.getTransactionData().getId());
                    refundData.setSn(transaction.getSn());
                    result.setRefundData(refundData);
                    result.setReceipt(string64);
                    // The result is serialized to JSON, and jsString then wraps that JSON text as
                    // a quoted string literal, so the page receives a string it must parse itself.
                    sendResult(RESULT_OK, gson.toJson(result));
                } else {
                    sendResult(RESULT_ERROR, data.getUser_message());
                }
            } else {
                sendResult(RESULT_ERROR, "Оплата скасована");
            }
        }
    };

    private MiniPosReverseListener reverseListener = new MiniPosReverseListener() {
        @Override
        public void onSuccess() {
            // A successful reversal reports RESULT_OK with an empty string as its data.
            isTransaction = false;
            sendResult(RESULT_OK, "");
        }

        @Override
        public void onFailure(String errorLocalizedMessage) {
            isTransaction = false;
            sendResult(RESULT_ERROR, errorLocalizedMessage);
        }
    };

    private MiniPosServiceErrorListener miniPosServiceErrorListener = new MiniPosServiceErrorListener() {
        @Override
        public void onError(String exception) {
            // Service errors and missing authorization both clear isTransaction, so the next
            // request is accepted.
            isTransaction = false;
            log.debug("ERROR:" + exception);
            sendResult(RESULT_ERROR, exception);
        }

        @Override
        public void onUnauthorized() {
            isTransaction = false;
            log.debug("ERROR: Необхідна авторизація");
            sendResult(RESULT_ERROR, "Необхідна авторизація");
        }
    };
    /**
     * Declared after the listeners but, like every field initialiser, set before the constructor
     * body runs, so the constructor's sendResult calls can already use it.
     */
    private Gson gson = new Gson();

    public MPosPrivatAdapter(
            Activity context, WebViewSender webViewSender, InitComponents.MPosPrivat privat
    ) {
        this.activity = context;
        this.webViewSender = webViewSender;
        token = privat.token;
        mac = privat.mac;
        // Builds the SDK instance with the configured token before any getInstance() call in this
        // class.
        MiniPosManager.builder(context, token)
                .setEnableLogging(true)
                .build();
        MiniPosManager.getInstance().setServiceErrorListener(miniPosServiceErrorListener);
        // Only checks readiness here and opens no connection. Missing permission triggers a
        // permission request and an error message at once, and a disabled adapter triggers the
        // enable prompt.
        if (checkUserPermission()) {
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                if (!btAdapter.isEnabled()) {
                    enableBluetooth();
                }
            } else {
                sendResult(RESULT_ERROR, "Пристрій не підтримує Bluetooth");
            }
        } else {
            sendResult(
                    RESULT_ERROR,
                    "Відсутні права для використання Bluetooth"
            );
        }
    }

    /**
     * Each branch that does not start a connection resets isConnecting itself; when Bluetooth is
     * off it only shows the enable prompt and does not retry afterwards.
     */
    private void connectToDevice() {
        if (!isConnecting) {
            isConnecting = true;
            if (checkUserPermission()) {
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    if (btAdapter.isEnabled()) {
                        // getRemoteDevice throws IllegalArgumentException if mac is not a valid
                        // Bluetooth address.
                        BluetoothDevice btDevice = btAdapter.getRemoteDevice(mac);
                        MiniPosManager.getInstance().connectToPinpad(btAdapter, btDevice, new MiniPosConnectionListener() {
                            @Override
                            public void onConnectionSuccess(String description) {
                                // Success is first passed to whatever listener the SDK currently
                                // holds, so a pending payment or reversal can continue; only then
                                // is the adapter marked idle and the link reported as up.
                                MiniPosConnectionListener pinpadConnectionListener = MiniPosManager.getInstance().getPinpadConnectionListener();
                                if (pinpadConnectionListener != null) {
                                    pinpadConnectionListener.onConnectionSuccess(description);
                                }
                                isConnecting = false;
                                sendResult(MESSAGE_OK, "З'єднання встановлено");
                            }

                            @Override
                            public void onConnectionFailed() {
                                isConnecting = false;
                                sendResult(RESULT_ERROR, "Помилка з'єднання");
                            }

                            @Override
                            public void onDeviceRelease() {
                                isConnecting = false;
                                sendResult(RESULT_ERROR, "Термінал від'єднано");
                            }

                            @Override
                            public void onBluetoothRequest() {

                            }
                        });
                    } else {
                        enableBluetooth();
                        isConnecting = false;
                    }
                } else {
                    isConnecting = false;
                    sendResult(RESULT_ERROR, "Пристрій не підтримує Bluetooth");
                }
            } else {
                isConnecting = false;
                sendResult(RESULT_ERROR, "Відсутні права для використання Bluetooth");
            }
        }
    }

    /**
     * The switch dispatches on the request's own command, not on COMMAND. Example: during a
     * payment a cardRefund arrives; COMMAND stays "cardPayment", and startReversTransaction
     * returns at once because isTransaction is true.
     */
    public void processJson(String data) {
        CardPaymentRequest cp = gson.fromJson(data, CardPaymentRequest.class);
        if (!isTransaction && !isConnecting) COMMAND = cp.mPosPrivat.command;
        switch (cp.mPosPrivat.command) {
            case "cardPayment":
                // A payment uses the request's cashless amount and an empty purpose.
                startTransaction(cp.cashless, "");
                break;
            case "cardRefund":
                startReversTransaction(cp.mPosPrivat.refundData);
                break;
            default:
                break;
        }
    }

    private void startTransaction(Double amount, String description) {
        // Ignored without any message while busy; otherwise the flag is set before initPinpad, so
        // a request arriving meanwhile is rejected.
        if (!isTransaction && !isConnecting) {
            isTransaction = true;
            mAmount = amount;
            mPurpose = description;
            // Cleared here and filled by onTransactionFinish when the payment succeeds.
            mReceipt = "";
            MiniPosManager.getInstance().initPinpad(pinpadConnectionListener);
        }
    }

    private void startReversTransaction(RefundData info) {
        if (!isTransaction && !isConnecting) {
            isTransaction = true;
            // Null refund data shows a toast. An empty sn or id just clears the flag with no
            // message to the page, and only complete data reaches initPinpad.
            if (info == null) {
                isTransaction = false;
                showToast(activity.getString(R.string.missing_transaction_data));
            } else if (!TextUtils.isEmpty(info.getSn()) && !TextUtils.isEmpty(info.getId())) {
                refundData = info;
                MiniPosManager.getInstance().initPinpad(pinpadConnectionListener);
            } else {
                isTransaction = false;
            }
        }
    }

    /**
     * Logs, then wraps the data as a JavaScript string literal inside one of five fixed function
     * calls; an unknown type is logged but nothing is sent.
     */
    private void sendResult(int type, String data) {
        log.debug(type + " : " + data);
        String arg = jsString(data);
        switch (type) {
            case MESSAGE_OK:
                webViewSender.sendResult("app.main.message(" + arg + ");");
                break;
            case RESULT_OK:
                webViewSender.sendResult("app.banking.protocols.android_privatreader_sdk.success(" + arg + ");");
                break;
            case RESULT_ERROR:
                webViewSender.sendResult("app.banking.protocols.android_privatreader_sdk.error(" + arg + ");");
                break;
            case RESULT_STATUS:
                webViewSender.sendResult("app.banking.modules.status(" + arg + ");");
                break;
            case MESSAGE_ERROR:
                webViewSender.sendResult("app.main.error(" + arg + ");");
                break;
            default:
                break;
        }
    }

    private String jsString(String value) {
        // Gson escapes quotes, backslashes and control characters, so He said "hi" becomes "He
        // said \"hi\"" and cannot break the script. String.valueOf turns null into the text null,
        // sent as the string "null".
        return gson.toJson(String.valueOf(value));
    }

    private void enableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private boolean checkUserPermission() {
        // The permission request is asynchronous, so this returns false even if the user grants it
        // moments later; callers report an error rather than waiting.
        if (!isPermissionGranted()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            return false;
        } else return true;
    }

    private boolean isPermissionGranted() {
        // Only coarse location is checked, against the activity's current grants.
        int permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Show message in toast
     *
     * @param message message to show
     */
    public void showToast(final String message) {
        // Toasts must be shown on the UI thread, so the work is posted there; with no activity,
        // nothing is shown or logged.
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    log.debug(message);
                }
            });
    }

    /**
     * Both pass straight through to the SDK instance built in the constructor.
     */
    public void pinpadSubscribe() {
        MiniPosManager.getInstance().pinpadSubscribe();
    }

    public void pinpadUnsubscribe() {
        MiniPosManager.getInstance().pinpadUnsubscribe();
    }
}
