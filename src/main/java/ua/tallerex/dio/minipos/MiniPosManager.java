/*
 * Runs a card payment across an Android app, a Bluetooth pinpad, a Bluetooth receipt printer and a
 * REST backend. A caller first creates the singleton through Builder. It then connects devices
 * with connectToPinpad or connectToPrinter; the pinpad path also binds the pinpad serial with the
 * server. Finally it calls startTransaction, and results come back through listener callbacks
 * posted to the main thread. Transaction steps are passed as sticky BusEvents on the default
 * EventBus and handled in onEventMainThread: a pinpad init success starts the EMV run, which posts
 * screen messages and a final result. Inside the EMV run, the online-authorisation callback
 * encrypts card data on the pinpad, sends it to the server and returns the verdict to the pinpad,
 * while the worker thread waits on mSyncRoot for the finish data.
 */
package ua.tallerex.dio.minipos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.datecs.barcode.Barcode;
import com.datecs.emsr.EMSR;
import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;
import com.datecs.printer.Printer;
import com.datecs.printer.ProtocolAdapter;
import com.datecs.tlv.BerTlv;
import com.datecs.tlv.Tag;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ua.tallerex.dio.minipos.connectivity.AbstractConnector;
import ua.tallerex.dio.minipos.connectivity.BluetoothLeConnector;
import ua.tallerex.dio.minipos.connectivity.BluetoothSppConnector;
import ua.tallerex.dio.minipos.events.BusEvent;
import ua.tallerex.dio.minipos.events.BusEventType;
import ua.tallerex.dio.minipos.interfaces.MiniPosConnectionListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosPrinterListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosReverseListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosServiceErrorListener;
import ua.tallerex.dio.minipos.interfaces.MiniPosTransactionListener;
import ua.tallerex.dio.minipos.models.BindResponse;
import ua.tallerex.dio.minipos.models.Transaction;
import ua.tallerex.dio.minipos.models.TransactionData;
import ua.tallerex.dio.minipos.net.IMposService;
import ua.tallerex.dio.minipos.net.MposRestService;
import ua.tallerex.dio.minipos.net.MposRestServiceImpl;
import ua.tallerex.dio.minipos.net.Result;
import ua.tallerex.dio.minipos.net.interceptor.AcceptLanguageInterceptor;
import ua.tallerex.dio.minipos.net.interceptor.AddCookiesInterceptor;
import ua.tallerex.dio.minipos.pinpad.PinpadManager;
import ua.tallerex.dio.minipos.pinpad.PinpadUtils;
import ua.tallerex.dio.minipos.printer.PrinterManager;
import ua.tallerex.dio.minipos.utils.Utils;

/**
 * Used as a process-wide singleton: each Builder.build() replaces INSTANCE, so the listeners and
 * stored amount here are shared by every caller that goes through getInstance().
 */
public class MiniPosManager {

    public static final String TAG = "MiniPosManager";

    public static final String DIO_PRIVATBANK_URL = "https://pos.bank.example";
    public static final String DIO_TEST_URL = "http://pos-staging.bank.example";

    private Retrofit retrofit;
    private MposRestService mposRestService;
    private OkHttpClient okHttpClient;
    private Gson gson;
    private Context context;
    /**
     * Assigned only by the constructor; getInstance() and the listener setters throw
     * IllegalStateException while it is still null.
     */
    private static MiniPosManager INSTANCE;

    /**
     * mainThread() is used to hand listener callbacks from worker threads back to the UI thread;
     * networkIO() runs the public reverse request.
     */
    private final AppExecutors appExecutors;

    /**
     * Must be set through the public startTransaction before any transaction event arrives,
     * because onEventMainThread and the private startTransaction call it without a null check.
     */
    private MiniPosTransactionListener miniPosTransactionListener;
    private MiniPosConnectionListener pinpadConnectionListener;
    private MiniPosConnectionListener printerConnectionListener;
    /**
     * Set by startPrint and read by the print worker, the printer state callbacks and the printer
     * disconnect callback.
     */
    private MiniPosPrinterListener printerListener;
    private MiniPosServiceErrorListener miniPosServiceErrorListener;
    /**
     * Stored by startTransaction(amount, purpose) so the worker thread, and a restart after a
     * chip-required magnetic read, reuse the same values.
     */
    private Double mAmount;
    private String mPurpose;

    /**
     * Monitor shared by the transaction worker, which waits for finish data, and
     * Emv2Listener.onTransactionFinish, which writes that data and notifies.
     */
    private final Object mSyncRoot = new Object();
    /**
     * In milliseconds; divided by 1000 so emv2StartTransaction receives 30 seconds.
     */
    private static int DEFAULT_TIMEOUT = 30 * 1000;

    // Pinpad key slot indices
    // TMK
    private static final int TMK_KEY_INDEX = 0;
    // MASTER
    private static final int TR31_MASTER_KEY_INDEX = 1;

    // PIN
    private static final int PIN_KEY_INDEX = 0;

    // DATA
    private static final int DATA_KEY_INDEX = 11;

    /**
     * Builds the HTTP client from the Builder's settings and sets up Joda time zone data. It then
     * creates Retrofit with the fixed base URL and the configured Gson, wraps the generated
     * IMposService in MposRestServiceImpl, and finally publishes the object as INSTANCE.
     */
    private MiniPosManager(final Context context, final Gson gson, final OkHttpClient.Builder okHttpClient, final Retrofit.Builder retrofit) {
        this.context = context;
        this.gson = gson;
        this.okHttpClient = okHttpClient.build();

        // Must run before any Joda DateTimeZone lookup, such as the GMT zone used by getPacketID.
        JodaTimeAndroid.init(context);

        // The Gson converter uses the Gson built in Builder.build(), so date fields are read and
        // written with its "yyyyMMdd HH:mm:ss Z" pattern.
        this.retrofit = retrofit.baseUrl(DIO_PRIVATBANK_URL)
                .client(this.okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        this.mposRestService = new MposRestServiceImpl(context, this.retrofit, this.retrofit.create(IMposService.class));

        appExecutors = new AppExecutors();

        // Publishing itself here is the only way a build result becomes reachable; a second build
        // silently replaces the earlier manager.
        INSTANCE = this;
    }

    /**
     * Entry point; nothing is usable until build() is called on the returned Builder.
     */
    public static Builder builder(final Context context, final String token) {
        return new Builder(context, token);
    }

    public static MiniPosManager getInstance() {
        if(INSTANCE == null) {
            throw new IllegalStateException("Перед использованием MiniPosManager необходимо его инициализировать вызвав builder()");
        }
        return INSTANCE;
    }

    /**
     * Collects the context, the auth token and the logging flag; build() turns them into the HTTP
     * stack and constructs the manager.
     */
    public static class Builder {
        private Retrofit.Builder retrofitBuilder;
        private OkHttpClient.Builder okHttpBuilder;
        private GsonBuilder gsonBuilder;

        private Context context;
        private String baseURL;
        private String token;
        private Boolean enableLogging;

        private Builder(final Context context, final String token) {
            this.context = context;
            this.token = token;
            this.retrofitBuilder = new Retrofit.Builder();
            this.okHttpBuilder = new OkHttpClient().newBuilder();
            this.gsonBuilder = new GsonBuilder();
            // Logging is off unless setEnableLogging(true) is called before build().
            this.enableLogging = false;
        }

        public Builder setEnableLogging(boolean enable) {
            this.enableLogging = enable;
            return this;
        }

        /**
         * Returns nothing; callers reach the new manager through getInstance() afterwards.
         */
        public void build() {
            // The same pattern is used when a reversed transaction's date is rewritten, so both
            // sides of the JSON agree on the format.
            final Gson gson = gsonBuilder.setDateFormat("yyyyMMdd HH:mm:ss Z").create();

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY logs full request and response bodies, including whatever headers the earlier
            // interceptors added; NONE disables logging.
            interceptor.setLevel(this.enableLogging ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            AcceptLanguageInterceptor acceptLanguageInterceptor = new AcceptLanguageInterceptor();
            AddCookiesInterceptor addCookiesInterceptor = new AddCookiesInterceptor(token);

            // Application interceptors run in the order added, so the logging interceptor sees the
            // cookie interceptor's changes but not what the Accept-Language interceptor adds after
            // it.
            okHttpBuilder
                    .addInterceptor(addCookiesInterceptor)
                    .addInterceptor(interceptor)
                    .addInterceptor(acceptLanguageInterceptor)
                    .connectTimeout(60000, TimeUnit.MILLISECONDS)
                    .readTimeout(60000, TimeUnit.MILLISECONDS);

            // The instance is not returned; the constructor stores it in INSTANCE.
            new MiniPosManager(this.context, gson, okHttpBuilder, retrofitBuilder);
        }

    }

    /**
     * This listener receives bind errors, reverse errors and RESPONSE_ERROR events; an HTTP 401
     * code is routed to onUnauthorized instead of onError.
     */
    public void setServiceErrorListener(MiniPosServiceErrorListener miniPosServiceErrorListener) {
        if(INSTANCE == null) {
            throw new IllegalStateException("Перед использованием MiniPosManager необходимо его инициализировать вызвав builder()");
        }

        this.miniPosServiceErrorListener = miniPosServiceErrorListener;
    }

    /**
     * Kept so the pinpad release callback installed by initPinpad() can report onDeviceRelease
     * later.
     */
    private void setPinpadConnectionListener(MiniPosConnectionListener connectionListener) {
        if(INSTANCE == null) {
            throw new IllegalStateException("Перед использованием MiniPosManager необходимо его инициализировать вызвав builder()");
        }

        pinpadConnectionListener = connectionListener;
    }

    public MiniPosConnectionListener getPinpadConnectionListener() {
        return pinpadConnectionListener;
    }

    private void setPrinterConnectionListener(MiniPosConnectionListener connectionListener) {
        if(INSTANCE == null) {
            throw new IllegalStateException("Перед использованием MiniPosManager необходимо его инициализировать вызвав builder()");
        }

        printerConnectionListener = connectionListener;
    }

    public MiniPosConnectionListener getPrinterConnectionListener() {
        return printerConnectionListener;
    }

    private void setTransactionListener(MiniPosTransactionListener transactionListener) {
        if(INSTANCE == null) {
            throw new IllegalStateException("Перед использованием MiniPosManager необходимо его инициализировать вызвав builder()");
        }

        miniPosTransactionListener = transactionListener;
    }

    /**
     * Connects on a new thread. If the Bluetooth link fails, it reports onConnectionFailed.
     * Otherwise it initialises PinpadManager and binds the pinpad serial with the server in a
     * blocking call on the same thread. Any exception there closes the link, releases the pinpad
     * and reports onDeviceRelease. Every callback is posted to the main thread.
     */
    public void connectToPinpad(final BluetoothAdapter bluetoothAdapter, final BluetoothDevice bluetoothDevice, final MiniPosConnectionListener connectionListener) {
        final AbstractConnector deviceConnector = getConnector(bluetoothAdapter, bluetoothDevice);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceConnector.connect();
                } catch (Exception e) {
                    if(connectionListener != null) {
                        appExecutors.mainThread().execute(() -> {
                            connectionListener.onConnectionFailed();
                        });
                    }
                    return;
                }

                try {
                    PinpadManager.instance.init(deviceConnector);

                    // bind performs a synchronous HTTP request, which is why this work runs on its
                    // own thread rather than the caller's.
                    boolean isAllowedToUse = bind(PinpadManager.instance.getDeviceInfo().getDeviceSerialNumber());
                    // A refused bind does not fail the connection; the flag is checked later by
                    // startTransaction, which then refuses to run.
                    PinpadManager.instance.setAllowed(isAllowedToUse);
                } catch (Exception e) {
                    try {
                        deviceConnector.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    PinpadManager.instance.release();

                    if(connectionListener != null) {
                        appExecutors.mainThread().execute(() -> {
                            connectionListener.onDeviceRelease();
                        });
                    }

                    Log.d(TAG, "Pinpad error:" + e.getMessage() + " [paired=" +
                            (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) + "]");
                    return;
                }

                if(connectionListener != null) {
                    appExecutors.mainThread().execute(() -> {
                        // Success is reported even when the bind was refused; the serial is read
                        // again from PinpadManager when the callback runs.
                        connectionListener.onConnectionSuccess(PinpadManager.instance.getDeviceInfo().getDeviceSerialNumber());
                    });
                }
            }
        }).start();
    }

    /**
     * Same connect, init and callback pattern as connectToPinpad, but without a server bind; the
     * success callback carries the serial read from the printer's EMSR module.
     */
    public void connectToPrinter(final BluetoothAdapter bluetoothAdapter, final BluetoothDevice bluetoothDevice, final MiniPosConnectionListener connectionListener) {
        final AbstractConnector deviceConnector = getConnector(bluetoothAdapter, bluetoothDevice);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceConnector.connect();
                } catch (Exception e) {
                    if(connectionListener != null) {
                        appExecutors.mainThread().execute(() -> {
                            connectionListener.onConnectionFailed();
                        });
                    }
                    return;
                }

                try {
                    // Any exception from init takes the release path below, even though the
                    // Bluetooth connect itself succeeded.
                    PrinterManager.instance.init(deviceConnector);
                } catch (Exception e) {
                    try {
                        deviceConnector.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    PrinterManager.instance.release();

                    if(connectionListener != null) {
                        appExecutors.mainThread().execute(() -> {
                            connectionListener.onDeviceRelease();
                        });
                    }
                    Log.d(TAG, "Printer error:" + e.getMessage() + " [paired=" +
                            (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) + "]");
                    return;
                }

                if(connectionListener != null) {
                    appExecutors.mainThread().execute(() -> {
                        connectionListener.onConnectionSuccess(getPrinterSerial());
                    });
                }
            }
        }).start();
    }

    /**
     * Returns an empty string when the printer exposes no EMSR module or reading its information
     * throws IOException.
     */
    private String getPrinterSerial() {
        String serial = "";
        PrinterManager.instance.getEMSR();
        final EMSR rfid = PrinterManager.instance.getEMSR();

        if (rfid!=null){
            try {
                serial = rfid.getInformation().serial;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return serial;
    }

    /**
     * On API 18 and later, only devices reporting DEVICE_TYPE_LE get the LE connector; classic,
     * dual-mode and unknown types all use SPP.
     */
    private AbstractConnector getConnector(final BluetoothAdapter bluetoothAdapter, final BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                return new BluetoothLeConnector(context, bluetoothAdapter, bluetoothDevice);
            } else {
                return new BluetoothSppConnector(context, bluetoothAdapter, bluetoothDevice);
            }

        } else {
            // Bluetooth low energy is not supported in api 17.
            return new BluetoothSppConnector(context, bluetoothAdapter, bluetoothDevice);
        }
    }

    /**
     * registerSticky immediately delivers any sticky BusEvent already posted, for example a
     * TRANSACTION_FINISH posted while the caller was unsubscribed; the isRegistered check avoids
     * registering twice.
     */
    public void pinpadSubscribe() {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /**
     * Events posted while unregistered stay sticky and are delivered on the next pinpadSubscribe.
     */
    public void pinpadUnsubscribe() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Clears the disconnect callback installed by initPrinter, then closes the printer through
     * PrinterManager.
     */
    public void printerUnsubsribe() {
        if(PrinterManager.instance.getPrinter() != null) {
            PrinterManager.instance.getPrinter().setConnectionListener(null);
        }

        PrinterManager.instance.close();
    }



    /**
     * EventBus calls methods named onEventMainThread on the main thread, whatever thread posted
     * the event. The event is removed from the sticky store first, so a later registerSticky does
     * not deliver it a second time.
     */
    public void onEventMainThread(BusEvent busEvent) {
        EventBus.getDefault().removeStickyEvent(busEvent);

        BusEventType event = busEvent.getEvent();

        switch(event) {
            case TRANSACTION_MESSAGE:
                // Carries the text chosen in Emv2Listener.onUpdateUserInterface.
                String message = (String) busEvent.getObject();
                miniPosTransactionListener.onUpdateUserInterface(message);
                break;

            case TRANSACTION_FINISH:
                Log.d(TAG, "onEventMainThread TRANSACTION_FINISH");

                Transaction transaction = (Transaction) busEvent.getObject();

                // 2048 - transaction approved
                if (transaction.getTransactionResult() == 2048) {
                    Log.d(TAG, "onEventMainThread FINISH TRANSACTION SUCCESS");

                    miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.transaction_success));

                    if (transaction.getTransactionData() != null) {
                        // On approval, the server response is re-posted as its own sticky event,
                        // which any other subscriber for TransactionData can pick up.
                        EventBus.getDefault().postSticky(transaction.getTransactionData());
                    }

                    miniPosTransactionListener.onTransactionFinish(transaction);
                } else {
                    // The server's user message is appended to the cancel text only when it is
                    // non-empty.
                    final String user_message = (transaction.getTransactionData() != null ? transaction.getTransactionData().getUser_message() : "");

                    if (transaction.getTransactionData() != null) {
                        // A server "OK" with a positive amount still shows success when the pinpad
                        // result was not approved. After a successful reversal the amount has been
                        // negated and the user message cleared, so, for example, 12.5 becomes
                        // -12.5 and the plain cancel text is shown.
                        if (transaction.getTransactionData().getResult().toUpperCase().equals("OK") &&
                                transaction.getAmount() > 0) {
                            miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.transaction_success));
                        } else {
                            miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.transaction_cancel) +
                                    (!TextUtils.isEmpty(user_message) ? "\n" + user_message : "")
                            );
                        }
                    } else {
                        miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.transaction_cancel));
                    }

                    miniPosTransactionListener.onTransactionFinish(transaction);
                }

                break;

            case TRANSACTION_RESTART:
                Log.d(TAG, "onEventMainThread TRANSACTION_RESTART:");

                // Posted after a magnetic read of a card that must use the chip. After a beep and
                // a 1.5 s delay, the EMV run restarts with the stored mAmount and mPurpose.
                miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.transaction_chip_detected));

                PinpadManager.instance.beepAttention();

                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startTransaction();
                    }
                }, 1500);
                break;

            case PINPAD_INIT_SUCCESS:
                Log.d(TAG, "onEventMainThread PINPAD_INIT_SUCCESS:");
                // Posted by initPinpad's worker once device setup finished; this is the step that
                // actually starts the EMV run.
                startTransaction();
                break;

            // Init failures and pinpad exceptions are only logged here; no listener is called for
            // them.
            case PINPAD_INIT_FAIL:
                Log.d(TAG, "onEventMainThread PINPAD_INIT_FAIL:");

                break;

            case PINPAD_EXCEPTION:
                Log.d(TAG, "onEventMainThread PINPAD_EXCEPTION:");
                break;

            case RESPONSE_ERROR:
                // Posted by processTransaction and reverseTransaction when the HTTP call itself
                // failed.
                Result result = (Result) busEvent.getObject();
                Log.d(TAG, "RESPONSE_ERROR: code=" + result.getError().getCode() + " " + result.getError().getMessage());
                if(miniPosServiceErrorListener != null) {
                    if(result.getError().getCode() == 401) {
                        miniPosServiceErrorListener.onUnauthorized();
                    } else {
                        miniPosServiceErrorListener.onError(result.getError().getMessage());
                    }
                }
                break;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one; here it runs from the main-thread event handler.
     */
    private void runDelayed(final Runnable runnable, final long delayMillis) {
        final Handler handler = new Handler();
        handler.postDelayed(runnable, delayMillis);
    }


    /**
     * Prepares the pinpad for a transaction. It subscribes to events, installs a release callback
     * and shows the wait message, then on a worker reads the identification, resets the screen,
     * sets the clock, enables events and installs a barcode logger. It ends by posting
     * PINPAD_INIT_SUCCESS, to which onEventMainThread responds with startTransaction().
     */
    private void initPinpad() {
        Log.d(TAG, "*** Init Pinpad ***");

        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }

        Pinpad.setDebug(true);

        // Fires when the pinpad connection is released; the connection listener registered through
        // initPinpad(listener) is told on the main thread.
        PinpadManager.instance.pinpad().setPinpadListener(() -> {
            Log.d(TAG, "onPinpadRelease()");

            appExecutors.mainThread().execute(() -> {
                if(pinpadConnectionListener != null) {
                    pinpadConnectionListener.onDeviceRelease();
                }
            });
        });

        // Runs on the caller's thread, before the worker starts, so the transaction listener must
        // already be set.
        miniPosTransactionListener.onUpdateUserInterface(this.context.getString(R.string.msg_please_wait));

        runPinpadAsync(new PinpadRunnable() {
            @Override
            public void run(Pinpad pinpad) throws IOException {
                try {
                    Log.d(TAG, "Get device information");
                    DeviceInfo info = pinpad.getIdentification();
                    Log.d(TAG, "  Serial number: " + info.getDeviceSerialNumber());
                    Log.d(TAG, "  Firmware name: " + info.getFirmwareName());
                    Log.d(TAG, "  Application name: " + info.getApplicationName());
                    Log.d(TAG, "  Application version: " + info.getApplicationVersion());

                    Log.d(TAG, "Init display");
                    PinpadManager.instance.initScreen(pinpad);

                    Log.d(TAG, "Set time");
                    // Sets the pinpad clock to the phone's current local time.
                    pinpad.sysSetDate(Calendar.getInstance());

                    Log.d(TAG, "Enable events");
                    pinpad.sysEnableEvents(32);

                    // Scanned barcodes are only logged; a read failure drops the scan.
                    pinpad.setBarcodeListener(new Pinpad.BarcodeListener() {

                        @Override
                        public void onBarcodeRead() {
                            Barcode barcode;
                            try {
                                barcode = pinpad.barGetBarcodeData();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }

                            String type = barcode.getTypeString();
                            String data = barcode.getDataString();

                            Log.d(TAG, "  Barcode: (" + type + ") " + data);
                        }
                    });

                    EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.PINPAD_INIT_SUCCESS, 0));
                } catch(Exception e) {

                    EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.PINPAD_INIT_FAIL, 0));

                    // Rethrowing lets runPinpadAsync also post PINPAD_EXCEPTION, so a failed init
                    // produces both PINPAD_INIT_FAIL and PINPAD_EXCEPTION.
                    throw e;
                }
            }
        });
    }


    /**
     * Runs a pinpad task on a new thread using PinpadManager's current pinpad. After a task
     * completes without throwing, the screen is re-initialised. Every exception is turned into a
     * sticky PINPAD_EXCEPTION event carrying a text description instead of being propagated.
     */
    private void runPinpadAsync(final PinpadRunnable run) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final Pinpad pinpad = PinpadManager.instance.pinpad();

                    try {
                        run.run(pinpad);
                        PinpadManager.instance.initScreen(pinpad);
                    } catch (PinpadException e) {
                        e.printStackTrace();

                        // A PinpadException is reported with its full stack trace as text, while
                        // other exceptions are reported with their message only.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String stacktrace = sw.toString();

                        Log.d(TAG, "Pinpad error: " + stacktrace);

                        pinpadException("Pinpad error: " + stacktrace);
                    } catch (IOException e) {
                        e.printStackTrace();

                        Log.d(TAG, "I/O error: " + e.getMessage());

                        pinpadException("I/O error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();

                        Log.d(TAG, "Critical error: " + e.getMessage());

                        pinpadException("Critical error: " + e.getMessage());
                    }
                } finally {
                    Log.d(TAG, "---> runAsync final");
                }
            }
        });

        thread.start();
    }


    /**
     * onEventMainThread only logs this event; the message string is not shown to any listener.
     */
    private final void pinpadException(String errorMessage) {
        EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.PINPAD_EXCEPTION, errorMessage));
    }

    /**
     * onPrintStart is called synchronously on the caller's thread. onPrintFinish is posted to the
     * main thread from finally, so it fires on success and on error alike; errors are only logged.
     */
    private void runPrintAsync(final PrinterRunnable run) {
        if(printerListener != null) {
            printerListener.onPrintStart();
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    run.run(PrinterManager.instance.getPrinter());
                } catch (IOException e) {
                    e.printStackTrace();

                    Log.d(TAG, "I/O error occurs: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();

                    Log.d(TAG, "Critical error occurs: " + e.getMessage());
                } finally {
                    if(printerListener != null) {
                        appExecutors.mainThread().execute(() -> {
                            printerListener.onPrintFinish();
                        });
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Blocking call that asks the server to accept this pinpad serial. It returns true only when
     * the HTTP call succeeded and the body reports success; every other outcome returns false. For
     * an HTTP error, code 0 passes the server message, 401 calls onUnauthorized, and any other
     * code shows the generic pinpad-verification text, each posted to the main thread.
     */
    private boolean bind(String deviceSerialNumber) {
        final Call<BindResponse> bindResponse = mposRestService.bind(deviceSerialNumber);
        Result result = mposRestService.execute(bindResponse);
        if(result.isSuccess()) {
            BindResponse response = (BindResponse) result.getData();
            if(response.isSuccess()) {
                Log.d(TAG, "onBindRespose SUCCESS");
                return true;
            }
        } else if(result.isError()) {
            Log.d(TAG, "onBindRespose ERROR: code=" + result.getError().getCode() + " " +
                    result.getError().getMessage());
            if(miniPosServiceErrorListener != null) {
                if(result.getError().getCode() == 0) {
                    appExecutors.mainThread().execute(() -> {
                        miniPosServiceErrorListener.onError(result.getError().getMessage());
                    });

                } else if(result.getError().getCode() == 401) {
                    appExecutors.mainThread().execute(() -> {
                        miniPosServiceErrorListener.onUnauthorized();
                    });

                } else {
                    appExecutors.mainThread().execute(() -> {
                        miniPosServiceErrorListener.onError(context.getString(R.string.error_verified_pinpad));
                    });
                }
            }
        }

        return false;
    }

    /**
     * Reverses a past transaction by id on the network executor and does nothing at all when
     * reverseListener is null. A response body that is not successful calls onFailure with the
     * server's user message. An HTTP error goes only to the service error listener, so
     * reverseListener then gets no callback.
     */
    public void reverse(final String deviceSerialNumber, final String transactionId, final MiniPosReverseListener reverseListener) {
        if(reverseListener == null) {
            return;
        }

        appExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {
                Call<TransactionData> reverseTransactionResponse = mposRestService.reverse(deviceSerialNumber, transactionId);
                Result result = mposRestService.execute(reverseTransactionResponse);
                if(result.isSuccess()) {
                    TransactionData transactionData = (TransactionData) result.getData();
                    if(transactionData.isSuccess()) {
                        Log.d(TAG, "reverse SUCCESS");

                        appExecutors.mainThread().execute(() -> {
                            reverseListener.onSuccess();
                        });
                    } else {
                        Log.d(TAG, "reverse FAILURE");

                        appExecutors.mainThread().execute(() -> {
                            reverseListener.onFailure(transactionData.getUser_message());
                        });
                    }
                } else if(result.isError()) {
                    if(miniPosServiceErrorListener != null) {
                        // Codes 0 and other non-401 codes both pass the server message through;
                        // only 401 is handled differently.
                        if(result.getError().getCode() == 0) {
                            appExecutors.mainThread().execute(() -> {
                                miniPosServiceErrorListener.onError(result.getError().getMessage());
                            });

                        } else if(result.getError().getCode() == 401) {
                            appExecutors.mainThread().execute(() -> {
                                miniPosServiceErrorListener.onUnauthorized();
                            });

                        } else {
                            appExecutors.mainThread().execute(() -> {
                                miniPosServiceErrorListener.onError(result.getError().getMessage());
                            });
                        }
                    }
                }
            }
        });

    }

    /**
     * Task body for runPinpadAsync; it may throw IOException, which the runner turns into a
     * PINPAD_EXCEPTION event.
     */
    public interface PinpadRunnable {

        public void run(Pinpad pinpad) throws IOException;
    }

    /**
     * Only checks the current state and never connects. When an adapter exists but is disabled,
     * the caller is asked to enable Bluetooth. Otherwise it reports success or failure from
     * PinpadManager's connection flag, synchronously on the caller's thread. A device with no
     * adapter at all goes straight to the connection check.
     */
    public void initPinpad(MiniPosConnectionListener connectionListener) {
        setPinpadConnectionListener(connectionListener);

        if(BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connectionListener.onBluetoothRequest();
        } else {
            boolean isConnectedToPinpad = PinpadManager.instance.isConnected();

            if(!isConnectedToPinpad) {
                Log.d(TAG, "Pinpad disconnected ");
                connectionListener.onConnectionFailed();
            } else {
                connectionListener.onConnectionSuccess(PinpadManager.instance.getDeviceInfo().getDeviceSerialNumber());
            }
        }
    }

    /**
     * Mirrors initPinpad(listener) for the printer; the stored listener is later used by the
     * disconnect callback that initPrinter installs.
     */
    public void initPrinter(MiniPosConnectionListener connectionListener) {
        setPrinterConnectionListener(connectionListener);

        if(BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connectionListener.onBluetoothRequest();
        } else {
            boolean isConnectedToPrinter = PrinterManager.instance.isConnected();

            if(!isConnectedToPrinter) {
                Log.d(TAG, "Printer disconnected ");
                connectionListener.onConnectionFailed();
            } else {
                connectionListener.onConnectionSuccess(getPrinterSerial());
            }
        }
    }

    /**
     * Stores the listener, installs the printer state and disconnect callbacks on the caller's
     * thread, then prints the bitmap on a worker.
     */
    public void startPrint(final Bitmap bitmap, MiniPosPrinterListener listener) {
        this.printerListener = listener;
        initPrinter();
        runPrintAsync(new PrinterRunnable() {
            @Override
            public void run(Printer printer) throws IOException {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // One ARGB int per pixel, filled row by row with stride w; a 384 x 600 bitmap, for
                // example, needs 230400 ints.
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                printer.reset();
                printer.printCompressedImage(pixels, w, h, 1, false);
                printer.feedPaper(110);
                // Sends the reset, image and paper feed commands buffered above to the printer.
                printer.flush();
            }
        });
    }

    private interface PrinterRunnable {

        void run(Printer printer) throws IOException;
    }

    /**
     * The head, paper and battery callbacks are installed only when the protocol adapter reports
     * protocol mode. Each one reports only the onset of a problem (true), never its recovery.
     */
    private void initPrinter() {
        ProtocolAdapter protocolAdapter = PrinterManager.instance.getProtocolAdapter();
        if(protocolAdapter.isProtocolEnabled()) {

            protocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {

                @Override
                public void onThermalHeadStateChanged(boolean overheated) {
                    if (overheated) {
                        Log.d(TAG, "Thermal head is overheated");

                        if(printerListener != null) {
                            printerListener.onPrintStateChanged(context.getString(R.string.state_overheated));
                        }
                    }
                }

                @Override
                public void onPaperStateChanged(boolean paperOut) {
                    if (paperOut) {
                        Log.d(TAG, "Event: Paper out");

                        if(printerListener != null) {
                            printerListener.onPrintStateChanged(context.getString(R.string.state_paper_out));
                        }
                    }
                }

                @Override
                public void onBatteryStateChanged(boolean lowBattery) {
                    if (lowBattery) {
                        Log.d(TAG, "Low battery");

                        if(printerListener != null) {
                            printerListener.onPrintStateChanged(context.getString(R.string.state_low_battery));
                        }
                    }
                }
            });
        }

        PrinterManager.instance.getPrinter().setConnectionListener(new Printer.ConnectionListener() {

            @Override
            public void onDisconnect() {
                // Disconnects reach printerConnectionListener only after startPrint has set a
                // print listener.
                if(printerListener != null && printerConnectionListener != null) {
                    printerConnectionListener.onDeviceRelease();
                }
            }
        });

    }


    /**
     * Public entry: stores the listener that receives all transaction messages, then runs the
     * amount and purpose path.
     */
    public void startTransaction(final Double amount, final String purpose, final MiniPosTransactionListener listener) {
        setTransactionListener(listener);
        startTransaction(amount, purpose);
    }

    /**
     * Stores amount and purpose for the worker. If the server refused this pinpad at bind time, it
     * reports the error to the listener and releases the pinpad. Otherwise it runs initPinpad(),
     * whose success event leads to startTransaction().
     */
    private void startTransaction(final Double amount, final String purpose) {
        mAmount = amount;
        mPurpose = purpose;

        if(!PinpadManager.instance.isAllowed()) {
            miniPosTransactionListener.onUpdateUserInterface(context.getString(R.string.error_using_pinpad));
            miniPosTransactionListener.onExeption("Terminal use error");
            PinpadManager.instance.release();
        } else {
            initPinpad();
        }
    }

    /**
     * Runs one EMV transaction on a worker. It registers an Emv2Listener and starts the pinpad
     * transaction with amount, type and currency tags. It then blocks until onTransactionFinish
     * delivers the result TLV, decodes the result and failure reason, reverses on the server when
     * needed, and posts TRANSACTION_FINISH.
     */
    private void startTransaction() {
        Log.d(TAG, "*** Start transaction ***");

        runPinpadAsync(new PinpadRunnable() {
            @Override
            public void run(Pinpad pinpad) throws IOException {
                // Written only by onTransactionFinish under mSyncRoot; its size doubles as the
                // "finished" flag for the wait loop below.
                final ByteArrayOutputStream transactionBuffer = new ByteArrayOutputStream();

                final Transaction transaction = new Transaction();
                transaction.setAmount(mAmount);
                transaction.setPurpose(mPurpose);

                try {
                    // If reading the serial fails, an empty serial is sent to the server.
                    transaction.setSn(pinpad.getIdentification().getDeviceSerialNumber());
                } catch (IOException e) {
                    e.printStackTrace();
                    transaction.setSn("");
                }

                Log.d(TAG, "Initialize Payment Engine");
                {
                    pinpad.emv2Initialize();
                }

                Log.d(TAG, "Lock keyboard");
                pinpad.uiKeyboardControl(true);

                pinpad.setEmv2Listener(new Pinpad.Emv2Listener() {

                    @Override
                    public void onUpdateUserInterface(int message, int finalAmount1, int finalAmount2) {
                        Log.d(TAG, "Update user interface");

                        String sMessage = null;

                        // Maps pinpad message codes to string resources. Code 255 gets the plain
                        // N/A text, while any unlisted code appends its number, so code 40 becomes
                        // the N/A text followed by "40".
                        switch (message) {
                            case 24:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_TRY_OTHER_INTERFACE);
                                break;
                            case 30:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_CLEAR_DISPLAY);
                                break;
                            case 0:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_NOT_WORKING);
                                break;
                            case 3:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_APPROVED);
                                break;
                            case 15:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_ERROR_PROCESSING);
                                break;
                            case 28:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_TRY_OTHER_CARD);
                                break;
                            case 25:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_CARD_COLLISION);
                                break;
                            case 23:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_CARD_READ_OK_REMOVE);
                                break;
                            case 22:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_PROCESSING);
                                break;
                            case 20:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_IDLE);
                                break;
                            case 26:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_SIGN_APPROVED);
                                break;
                            case 27:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_ONLINE_AUTHORISATION);
                                break;
                            case 9:
                                sMessage = context.getString(R.string.EMV2_EMV2_MESSAGE_PLEASE_ENTER_PIN);
                                break;
                            case 16:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_REMOVE_CARD);
                                break;
                            case 32:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_SEE_PHONE);
                                break;
                            case 21:
                            case 33:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_PRESENT_CARD);
                                break;
                            case 7:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_DECLINED);
                                break;
                            case 29:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_INSERT_CARD);
                                break;
                            case 255:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_NA);
                                break;
                            default:
                                sMessage = context.getString(R.string.EMV2_MESSAGE_NA) + message;
                                break;
                        }

                        Log.d(TAG, "  Message: " + sMessage);

                        // Sticky, so a screen message posted while the manager is unsubscribed is
                        // delivered on the next registration.
                        EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.TRANSACTION_MESSAGE, sMessage));
                    }

                    @Override
                    public void onTransactionFinish(byte[] tlv) {
                        Log.d(TAG, "Finish transaction");

                        // Writing and notifying under the same monitor the worker waits on means
                        // the worker wakes at once instead of after its 1 s poll.
                        synchronized (mSyncRoot) {
                            log("  @Tag: ", BerTlv.createList(tlv));

                            try {
                                transactionBuffer.write(tlv);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mSyncRoot.notify();
                        }
                    }

                    // Handles the pinpad's request for online authorisation. It reads encrypted
                    // tag sets, records the verification method and entry interface, and collects
                    // an online PIN when needed. It then blocks on the server call in
                    // processTransaction and hands the verdict back through emv2SetOnlineResult.
                    // Returning early skips the online result entirely.
                    @Override
                    public void onOnlineAuthorisationRequest(byte[] tlv) {
                        Log.d(TAG, "Process ONLINE request");

                        log("  @Tag: ", BerTlv.createList(tlv));

                        Log.d(TAG, "DATA BYTE ARRAY:" + byteArrayToHexString(tlv).replace(" ", ""));


                        // Encrypt ONLINE tags
                        int packetID = getPacketID();
                        // All three encrypted reads below use the same packet id and
                        // DATA_KEY_INDEX; each result is stored as hex with the spaces removed.
                        int[] tags = PinpadUtils.ONLINE_REQUEST_TAGS;

                        byte[] encrypted = null;
                        try {
                            Log.d(TAG, "Read EMV tags");
                            {
                                encrypted = pinpad.emv2GetTagsEncrypted(tags, 1, 0x06, DATA_KEY_INDEX, packetID);

                                //TRACK2 ENCRYPTED
                                tags = new int[] {0x57};
                                byte[] encrypted_track2 = pinpad.emv2GetTagsEncrypted(tags, 1, 0x06, DATA_KEY_INDEX, packetID);
                                Log.d(TAG, "  ->TRACK2 ENCRYPTED: " + byteArrayToHexString(encrypted_track2).replace(" ", "") + "\n");
                                transaction.setTrack2(byteArrayToHexString(encrypted_track2).replace(" ", ""));

                                //AMOUNT ENCRYPTED
                                tags = new int[] {0x9F02};
                                byte[] encrypted_amount = pinpad.emv2GetTagsEncrypted(tags, 1, 0x06, DATA_KEY_INDEX, packetID);
                                Log.d(TAG, "  ->AMOUNT ENCRYPTED: " + byteArrayToHexString(encrypted_amount).replace(" ", "") + "\n");
                                transaction.setAmount_encrypted(byteArrayToHexString(encrypted_amount).replace(" ", ""));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "Pinpad error: " + e.getMessage());

                            try {
                                // On a read failure the EMV transaction is cancelled and no online
                                // result is sent.
                                pinpad.emv2CancelTransaction();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            return;
                        }

                        // If emv2GetTagsEncrypted returned null, the hex conversion throws and
                        // emv_data is left unset instead of failing the request.
                        try {
                            Log.d(TAG, "  EMV DATA ENCRYPTED: " + byteArrayToHexString(encrypted).replace(" ", ""));
                            transaction.setEmv_data(byteArrayToHexString(encrypted).replace(" ", ""));
                        } catch (Exception e){
                            Log.d(TAG, "Failed set emv_data");
                        }

                        // 0xC2 - cardholder verification method result
                        int cvmResult = BerTlv.find(tlv, 0xC2).getValueInt();

                        // Only result 1 (online PIN) collects anything from the cardholder; the
                        // other listed values are only logged, and unlisted ones are ignored.
                        if (cvmResult == 1) {
                            Log.d(TAG, "  CVM Result: ONLINE PIN");
                            //Generate DUKPT for online PIN
                            byte[] pineBlock = null;
                            try {
                                {
                                    // The KSN returned with the DUKPT key is sent alongside the
                                    // PIN block, so the server can derive the same key.
                                    byte ksn[] = pinpad.dukptGenerateKeyOnline(PIN_KEY_INDEX);
                                    Log.d(TAG, " KSN: " + byteArrayToHexString(ksn));
                                    transaction.setDukpt_ksn(byteArrayToHexString(ksn).replace(" ", ""));

                                    //PIN block encrypted by DUKPT
                                    pineBlock = pinpad.uiVerifyPINOnline(2, 4, new byte[16], 0, null);

                                    Log.d(TAG, "  PIN BLOCK ENCRYPTED: " + byteArrayToHexString(pineBlock).replace(" ", ""));
                                    transaction.setPinblock(byteArrayToHexString(pineBlock).replace(" ", ""));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A PIN failure returns without sending an online result or
                                // calling the server.
                                return;
                            }
                        }  else if (cvmResult == 2) {
                            Log.d(TAG, "  CVM Result: CONFIG CODE VERIFIED");
                        } else if (cvmResult == 3) {
                            Log.d(TAG, "  CVM Result: OBTAIN SIGNATURE");
                        } else if (cvmResult == 4) {
                            Log.d(TAG, "  CVM Result: NO CVM");
                        } else if (cvmResult == 8) {
                            Log.d(TAG, "  CVM Result: OFFLINE PIN");
                        }

                        // 0xC3 - payment interface
                        int piResult = BerTlv.find(tlv, 0xC3).getValueInt();
                        // Unlisted interface values leave pos_entry_mode unset.
                        if (piResult == 1) {
                            Log.d(TAG, "  Payment Interface: CONTACT");
                            transaction.setPos_entry_mode("icc");
                        } else if (piResult == 2) {
                            Log.d(TAG, "  Payment Interface: CONTACTLESS");
                            transaction.setPos_entry_mode("contactless_emv");
                        } else if (piResult == 4) {
                            Log.d(TAG, "  Payment Interface: INTERFACE_MAGNETIC");
                            transaction.setPos_entry_mode("magnetic");
                            transaction.setEmv_data(""); //Clearing out EMV DATA on magnetic transaction

                        } else if (piResult == 8) {
                            Log.d(TAG, "  Payment Interface: MANUAL");
                            transaction.setPos_entry_mode("manual");
                        }

                        // Tag 0xD4 is read as plain, masked data and is used only for the
                        // chip-required check below.
                        int[] track2_tag = new int[] {0xD4};

                        //GET Track data MASKED
                        try {
                            byte track2[] = pinpad.emv2GetTagsPlain(track2_tag);
                            if (track2 != null) {
                                Log.d(TAG, "--> track 2 masked :" + byteArrayToHexString(track2));
                                String track_2 = new String(track2, "UTF-8");
                                Log.d(TAG, "--> track 2 service code :" + track_2 +"\n" + track_2.substring(24,25));

                                // For a magnetic read (interface 4) whose masked track text has
                                // "2" at index 24, the payment engine is shut down and a restart
                                // is requested instead of calling the server.
                                if (track_2.substring(24,25).equals("2") && piResult == 4) {
                                    pinpad.emv2Deinitialise();

                                    pinpad.uiDrawString("Please USE CHIP!");
                                    // Posted non-sticky, so it reaches onEventMainThread only if
                                    // the manager is subscribed at this moment.
                                    EventBus.getDefault().post(new BusEvent<>(BusEventType.TRANSACTION_RESTART, null));
                                    return;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Blocking network call made inside the pinpad callback; it returns null
                        // for any outcome other than a successful body.
                        TransactionData transactionData = processTransaction(transaction);

                        final List<BerTlv> tags2 = new ArrayList<>();
                        // A server "OK" answers the pinpad with C2 = 01 plus an E6 container
                        // holding tag 8A; any other outcome answers C2 = 00. The server data is
                        // attached to the transaction either way when present.
                        if (transactionData != null && transactionData.getResult().toUpperCase().equals("OK")){
                            Log.d(TAG, "HTML Receipt:" + transactionData.getReceipt());

                            transaction.setTransactionData(transactionData);

                            // Transaction data saved success. Set result to Pinpad
                            tags2.add(new BerTlv(0xC2, "01"));
                            tags2.add(new BerTlv(0xE6, new BerTlv(0x8A, "3030").toByteArray()));

                        } else {
                            if (transactionData != null)
                                transaction.setTransactionData(transactionData);

                            //Failure
                            tags2.add(new BerTlv(0xC2, "00"));
                            Log.d(TAG, "transactionResponse ERROR:");
                        }

                        try {
                            Log.d(TAG, "Set online result");

                            log("  @Tag: ", tags2);
                            // After this reply the pinpad completes the transaction and reports
                            // the final TLV through onTransactionFinish.
                            pinpad.emv2SetOnlineResult(BerTlv.listToByteArray(tags2));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d(TAG, "Pinpad error: " + e.getMessage());
                        }
                    }
                });

                // Uses the default locale, which is also the locale String.format uses below when
                // no leading Locale is given, so the separator removed matches the one printed.
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols();

                //Start deal
                final List<BerTlv> tags = new ArrayList<>();
                // Tag 0x9C is the transaction type, sent here as "00".
                tags.add(new BerTlv(0x9C, "00"));

                // Produces a zero-padded amount in minor units: 12.5 formats as "0000000012.50",
                // and removing the separator leaves the 12 digits "000000001250".
                tags.add(new BerTlv(0x9F02,
                        String.format("%013.2f", mAmount, Locale.ENGLISH).replace(String.valueOf(symbols.getDecimalSeparator()), "")
                ));

                Log.d(TAG, "AMOUNT:" + String.format("%013.2f", mAmount, Locale.ENGLISH).replace(String.valueOf(symbols.getDecimalSeparator()), "") + " decimal separator:" + symbols.getDecimalSeparator());

                //Add dynamic data
                tags.add(new BerTlv(0x5F2A, "0980"));//Transaction currency code
                tags.add(new BerTlv(0xC4, "040407"));

                // The timeout argument is 30, from DEFAULT_TIMEOUT in seconds.
                pinpad.emv2StartTransaction(0x07,
                        0, BerTlv.listToByteArray(tags), DEFAULT_TIMEOUT / 1000);


                Log.d(TAG, "-->emv2StartTransaction");

                // Wait until the pinpad reports the end of the transaction
                synchronized (mSyncRoot) {

                    // Polls every second. If the pinpad connection drops before finish data
                    // arrives, the IOException becomes a PINPAD_EXCEPTION in runPinpadAsync and no
                    // TRANSACTION_FINISH is posted. Interrupts are ignored and waiting resumes.
                    while (transactionBuffer.size() == 0) {
                        if (!pinpad.isActive()) {
                            throw new IOException("Connection closed");
                        }

                        try {
                            mSyncRoot.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(TAG, "-->synchronized (mSyncRoot) ");

                // Parse transaction result
                final byte[] data = transactionBuffer.toByteArray();

                // Tag 0xC1 holds the final result; onEventMainThread treats 2048 as the only
                // approval.
                int transactionResult = BerTlv.find(data, 0xC1).getValueInt();
                transaction.setTransactionResult(transactionResult);

                if (transactionResult == 65535) {
                    Log.d(TAG, "  Result: ABORTED");
                } else if (transactionResult == 2048){
                    Log.d(TAG, "  Result: APPROVED");
                } else if (transactionResult == 1024) {
                    Log.d(TAG, "  Result: DECLINED");
                } else if (transactionResult == 256) {
                    Log.d(TAG, "  Result: TRY ANOTHER INTERFACE");
                } else if (transactionResult == 0) {
                    Log.d(TAG, "  Result: END APPLICATION");
                }

                if (transactionResult != 2048) {
                    // There is error code:
                    BerTlv tag = BerTlv.find(data, 0xC4);
                    if (tag != null) {
                        Log.d(TAG, "  TAG_C4_TRANSACTION_FAILURE_REASON Exists");

                        // The high byte is the reason and the low byte the code. A value of
                        // 0x0034, for example, gives reason 0 and error code 52, which triggers
                        // the server reversal below.
                        int failureReason = tag.getValueInt() >> 8;
                        if (failureReason == 0) {
                            Log.d(TAG, "  Failure reason: TransactionArc failed");

                            int exceptionCode = tag.getValueInt() & 0xFF;
                            transaction.setMpos_error_code(exceptionCode);
                            Log.d(TAG, "  Error code: " + exceptionCode);

                        } else if (failureReason == 1) {
                            Log.d(TAG, "  Failure reason: TransactionArc timeout");

                        } else if (failureReason == 2) {
                            Log.d(TAG, "  Failure reason: TransactionArc is canceled");
                        }
                    }
                }

                Log.d(TAG, "Deinitialise Payment Engine");

                // Turn off Payment Engine
                pinpad.emv2Deinitialise();

                // Handles the case where the server approved but the pinpad reported error code
                // 52. The server side is reversed, and on success the amount is negated, the
                // receipt and user message are cleared, and the date is set to now in the Gson
                // date pattern.
                if((transaction.getMpos_error_code() == 52) && (transaction.getTransactionData() != null) &&
                        (transaction.getTransactionData().getResult().toUpperCase().equals("OK"))) {
                    TransactionData reverse_result = reverseTransaction(transaction);
                    if ((reverse_result != null) && reverse_result.isSuccess()) {
                        transaction.getTransactionData().setUser_message("");
                        transaction.setAmount(transaction.getAmount() * (-1));
                        transaction.getTransactionData().setReceipt("");
                        Calendar calendar = Calendar.getInstance();
                        transaction.getTransactionData().setDate(Utils.getDateStrFormat(calendar.getTimeInMillis(), "yyyyMMdd HH:mm:ss Z"));
                        Log.d(TAG, "TRANSACTION REVERSE SUCCESS");
                    }
                }

                // Sticky, so the result reaches the main-thread handler even if the manager
                // subscribes only after the transaction ends.
                EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.TRANSACTION_FINISH, transaction));
            }
        });
    }

    /**
     * Returns the whole seconds elapsed from a fixed GMT reference instant to now. Two calls
     * within the same second return the same id.
     */
    private int getPacketID() {
        final DateTimeFormatter pattern = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss").withZone(DateTimeZone.forID("GMT"));
        DateTime dt = pattern.parseDateTime("20170101 00:00:00");

        DateTime now = new DateTime(DateTimeZone.forID("GMT"));
        Period p = new Period(dt, now, PeriodType.seconds());
        Log.d(TAG, "PacketID->" + p.getSeconds());

        return p.getSeconds();
    }

    /**
     * Logs each TLV element. Constructed tags are parsed into children and logged recursively with
     * two more spaces of indent, falling back to a single hex line if parsing fails; primitive
     * tags log "tag, value" in hex.
     */
    private void log(String prefix, List<BerTlv> list) {
        for (BerTlv tlv : list) {
            String tagText;
            String valueText;

            Tag tag = tlv.getTag();

            if (tag.isConstructed()) {
                tagText = Integer.toHexString(tag.toIntValue()) + " (CONSTRUCTED)";

                try {
                    List<BerTlv> children = BerTlv.createList(tlv.getValue());
                    Log.d(TAG, prefix + tagText);
                    log("  " + prefix, children);
                } catch (Exception e) {
                    valueText = tlv.getValueHexString();
                    Log.d(TAG, prefix + tagText + valueText);
                }

            } else {
                tagText = Integer.toHexString(tag.toIntValue());
                valueText = tlv.getValueHexString();
                Log.d(TAG, prefix + tagText + ", " + valueText);
            }
        }
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with
     * a trailing space. Callers strip the spaces with replace(" ", "").
     */
    private String byteArrayToHexString(byte bytes[]) {
        final char[] hexChars = new char[bytes.length * 3];
        int v;
        int h;
        int l;
        for (int i = 0, j = 0; i < bytes.length; i++) {
            v = bytes[i] & 0xFF;
            h = v >> 4;
            l = v & 0xF;
            hexChars[j++] = (char) (h < 10 ? h + '0' : h - 10 + 'A');
            hexChars[j++] = (char) (l < 10 ? l + '0' : l - 10 + 'A');
            hexChars[j++] = ' ';
        }

        return new String(hexChars);
    }

    //PROCESING TRANSACTION AND GET RESULT
    private TransactionData processTransaction(Transaction t) {
        // Sends every collected field in one blocking request. A successful body is returned; an
        // unsuccessful body returns null; an HTTP error also posts a sticky RESPONSE_ERROR before
        // returning null.
        final Call<TransactionData> transactionResponse = mposRestService.transaction(t.getSn(), t.getEmv_data(), t.getTrack2(),
                t.getPos_entry_mode(), t.getAmount_encrypted(), t.getPurpose(), t.getPinblock(), t.getDukpt_ksn());

        Result result = mposRestService.execute(transactionResponse);
        if(result.isSuccess()) {
            TransactionData response = (TransactionData) result.getData();
            if(response.isSuccess()) {
                Log.d(TAG, "processTransaction SUCCESS");
                return (TransactionData) result.getData();
            } else {
                Log.d(TAG, "processTransaction NOT SUCCESS");
            }
        } else if(result.isError()) {
            EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.RESPONSE_ERROR, result));
        }
        return null;
    }

    //REVERSING TRANSACTION AND GET RESULT
    private TransactionData reverseTransaction(Transaction t) {
        // The caller reaches this only after checking that getTransactionData() is non-null.
        // Results follow the same rules as processTransaction: only a successful body is returned.
        final Call<TransactionData> transactionResponse = mposRestService.reverse(t.getSn(), t.getTransactionData().getId());
        Result result = mposRestService.execute(transactionResponse);
        if(result.isSuccess()) {
            TransactionData response = (TransactionData) result.getData();
            if(response.isSuccess()) {
                Log.d(TAG, "reverseTransaction SUCCESS");
                return (TransactionData) result.getData();
            } else {
                Log.d(TAG, "reverseTransaction NOT SUCCESS");
            }
        } else if(result.isError()) {
            EventBus.getDefault().postSticky(new BusEvent<>(BusEventType.RESPONSE_ERROR, result));
        }
        return null;
    }

}
