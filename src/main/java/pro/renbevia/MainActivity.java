/*
 * Hosts a point-of-sale web page inside a browser view and connects it to local hardware and
 * Android services. Below API 28 the page runs in an XWalkView, otherwise in the system WebView.
 * Both engines get the same JS_Bind object under the name "Android", and the static webViewSender
 * wraps whichever view exists so that adapters can push results back as JavaScript calls. The page
 * calls init or initDevice to parse JSON configuration and build fiscal, payment, weight, display
 * and printer adapters; later bridge calls route work to those adapters, and deinit or onDestroy
 * release them. Results of the activities this class launches arrive in onActivityResult and are
 * forwarded to the page.
 */
package pro.renbevia;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

import pro.renbevia.classes.AndroidBug5497Workaround;
import pro.renbevia.classes.HttpSender;
import pro.renbevia.classes.HttpSender2;
import pro.renbevia.classes.WebViewSender;
import pro.renbevia.classes.crosswalk.CustomUIClient;
import pro.renbevia.classes.crosswalk.ResourceClient;
import pro.renbevia.model.Device;
import pro.renbevia.model.DeviceInfo;
import pro.renbevia.model.HtmlImageData;
import pro.renbevia.model.eventBus.DualDisplayDataEvent;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.actionSend.ActionSend;
import pro.renbevia.model.requestDataObjects.bankingPayment.smartPos.CardPaymentResponse;
import pro.renbevia.model.requestDataObjects.customerDisplay.lcd.LcdDisplay;
import pro.renbevia.model.requestDataObjects.httpSenderData.HttpSenderReceivedData;
import pro.renbevia.model.requestDataObjects.httpSenderData.HttpSenderSentData;
import pro.renbevia.model.requestDataObjects.printer.Request;
import pro.renbevia.module.actionSend.ActionSendAdapter;
import pro.renbevia.module.banking.BankingPaymentAdapter;
import pro.renbevia.module.banking.BankingPaymentAdapter2;
import pro.renbevia.module.banking.ingenico.bpos.IngenicoUaAdapter;
import pro.renbevia.module.banking.ingenico.bposlight.IngenicoAdapter;
import pro.renbevia.module.banking.ingenicoAPOS.IngenicoAPOSAdapter;
import pro.renbevia.module.banking.miniPosPrivat.MPosPrivatAdapter;
import pro.renbevia.module.banking.smartPos.SmartPosAdapter;
import pro.renbevia.module.banking.ssiPrivatBank.SSIPrivatBankAdapter;
import pro.renbevia.module.banking.sumUp.SumUpAdapter;
import pro.renbevia.module.banking.verifone.VerifoneAdapter;
import pro.renbevia.module.custumerDisplay.lcd.LcdDisplayAdapter;
import pro.renbevia.module.custumerDisplay.led.led8.Led8DisplayCommand;
import pro.renbevia.module.custumerDisplay.led.posin.LedDisplayComand;
import pro.renbevia.module.escpos.IPrinters;
import pro.renbevia.module.escpos.PrintData;
import pro.renbevia.module.escpos.bluetooth.sunmi.Sunmi;
import pro.renbevia.module.escpos.bluetooth.universal.BluetoothActivity;
import pro.renbevia.module.escpos.bluetooth.universal.UniversalBluetooth;
import pro.renbevia.module.escpos.ethernet.UniversalEthernet;
import pro.renbevia.module.escpos.usb.Posin;
import pro.renbevia.module.escpos.usb.universal.USBAdapter2;
import pro.renbevia.module.escpos.usb.universal.UniversalUSB2;
import pro.renbevia.module.fiscal.FiscalAdapter;
import pro.renbevia.module.fiscal.atol.atol10.Atol10;
import pro.renbevia.module.fiscal.atol.atol9.AtolComandAdapter;
import pro.renbevia.module.fiscal.atol.atol9.FPrintData;
import pro.renbevia.module.fiscal.miniFP.oldVersion.MiniFPTcpIpAdapter;
import pro.renbevia.module.fiscal.miniFP.oldVersion.MiniFPUsbAdapter;
import pro.renbevia.module.imageCapture.HtmlToImage;
import pro.renbevia.module.imageCapture.HtmlToImage2;
import pro.renbevia.module.label.ILabels;
import pro.renbevia.module.label.tspl.TSPLUsbPrinter;
import pro.renbevia.module.notification.Notification;
import pro.renbevia.module.notification.model.News;
import pro.renbevia.module.posTerminal.dralero.DraleroPrinter2;
import pro.renbevia.module.posTerminal.ingenicoAPOS.IngenicoAPOSPrinter;
import pro.renbevia.module.posTerminal.smartPos.SmartPosPrinter;
import pro.renbevia.module.posTerminal.x990.X990PosPrinter;
import pro.renbevia.module.printer.SystemPrint;
import pro.renbevia.module.skysocket.SkySocketService;
import pro.renbevia.module.weights.WeightAdapter;
import pro.renbevia.module.weights.WeightAdapter2;

/**
 * Bridge methods in the inner JS_Bind read and write this activity's fields directly. That
 * includes init, atol10 and the device adapters, so the activity and the bridge share one set of
 * adapter state.
 */
public class MainActivity extends AppCompatActivity {

    Logger log = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Fixed start page. startUrl only accepts a shortcut URL with the same scheme, host and port
     * as this one. The error-page retry on the WebView path reloads exactly this address, not a
     * shortcut.
     */
    private static final String url = "https://online.pos-app.example?app=android";

    /**
     * The USB permission receivers registered in tspl_usb and escpos_universal_usb only act on
     * broadcasts whose action equals this string; JS_Bind's permissionIntent filter uses it as
     * well.
     */
    private static final String ACTION_USB_PERMISSION = "USB_PERMISSION";

    /**
     * Key read from the result of BluetoothActivity in the REQUEST_BLUETOOTH_SCAN case; the value
     * is passed to the page's bluetooth list callback.
     */
    private static final String EXTRA_MAC = "org.example.android.crosswalkdemo.macaddress";
    /**
     * Key read from the scanner result in the REQUEST_ZBAR_SCAN case; it holds the scanned text
     * before it is escaped.
     */
    private static final String EXTRA_ZBAR = "org.example.android.crosswalkdemo.zbaresult";
    /**
     * Key qrscan puts on the outgoing scanner intent and reads back from the scanner's result. It
     * carries the name of the page function that receives the scan.
     */
    private static final String EXTRA_ZBAR_CALLBACK = "org.example.android.crosswalkdemo.callback";
    /**
     * Key for an alternative start URL. restart(String) puts it on the relaunch intent, and
     * startUrl reads it on the next onCreate.
     */
    private static final String EXTRA_URL = "shortcuts";

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult switches
     * on them, so each value must stay distinct. Both download listeners also ask for write
     * permission under REQUEST_MEDIA_PERMISSIONS, so onRequestPermissionsResult sees file-chooser
     * and download requests under one code.
     */
    private static final int REQUEST_WRITE_PERMISSION = 100;
    private static final int REQUEST_MEDIA_PERMISSIONS = 101;
    private static final int REQUEST_FILE_CHOOSER = 102;
    private static final int REQUEST_ZBAR_SCAN = 103;
    private static final int REQUEST_BLUETOOTH_PRINT = 104;
    private static final int REQUEST_BLUETOOTH_SCAN = 105;
    private static final int REQUEST_ATOL_APK = 106;
    private static final int REQUEST_ERROR_PAGE = 107;
    private static final int REQUEST_CUSTOM_DISPLAY_PERMISSION = 108;
    private static final int REQUEST_ATOL_SETTINGS_ACTIVITY = 109;
    private static final int REQUEST_SUMUP_PAYMENT_RESULT = 110;
    private static final int REQUEST_SUMUP_LOGIN_RESULT = 111;
    private static final int REQUEST_SUMUP_SETTINGS_RESULT = 112;
    private static final int REQUEST_SMART_POS_PAYMENT_RESULT = 113;
    private static final int REQUEST_INGENICO_APOS_PAYMENT_RESULT = 114;
    private static final int REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT = 115;



    /**
     * Static so the static sendResult can reach it without an activity reference. onCreate assigns
     * it after the active browser view is built, and the adapters are given this same instance. A
     * later onCreate replaces it for every caller.
     */
    private static WebViewSender webViewSender;


    /**
     * Requested together when the XWalkView file chooser opens; hasPermissions reports true only
     * when every entry is granted.
     */
    private final String[] MEDIA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Checked before each download starts; when it is not granted the download is not started and
     * the permission is requested instead.
     */
    private final String[] WRITE_PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set by the load-error callbacks. On the WebView path onPageFinished hides the view while it
     * is set, and the next onPageStarted clears it and shows the view again.
     */
    boolean isPageError = false;
    /**
     * Static flag that stays true for 300 ms after a first Back press; exitBy2Click opens the exit
     * dialog only when a press arrives while it is true.
     */
    private static Boolean isExit = false;
    private Atol10 atol10;
    private MiniFPUsbAdapter miniFPUsbAdapter;
    private MiniFPTcpIpAdapter miniFPTcpIpAdapter;
    private VerifoneAdapter verifoneAdapter;
    private IngenicoAdapter ingenicoAdapter;
    private BankingPaymentAdapter bankingPaymentAdapter;
    private FiscalAdapter fiscalAdapter;
    private BankingPaymentAdapter2 bankingPaymentAdapter2;
    private Led8DisplayCommand led8DisplayCommand;
    private ActionSendAdapter actionSendAdapter;
    private Gson gson;

    /**
     * Stays null until the page calls init; onResume, onPause, onStart, onStop, deinit and
     * clientdisplay all test for null before reading any of its sections.
     */
    private InitComponents init = null;
    private LcdDisplayAdapter lcdDisplayAdapter;

    private WeightAdapter weightAdapter;
    private WeightAdapter2 weightAdapter2;
    private IngenicoUaAdapter ingenicoUaAdapter;

    /**
     * manufacturer and model are compared with one fixed device pair in onResume, onPause and
     * clientdisplay to decide whether the LED display is driven through LedDisplayComand.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final String model = Build.MODEL;

    private LedDisplayComand ldc;

    private Activity activity;
    private Context context;
    private ProgressBar progressBar;
    private XWalkView xWalkWebView;
    private WebView webView;
    private ValueCallback<Uri[]> mUploadMessages;
    private View splashLoading;
    private XWalkCookieManager xWalkCookieManager;
    private CookieManager cookieManager;
    private Window window;
    /**
     * Created at most once by openCustomDisplay, whose null check keeps a repeated init or
     * permission result from opening a second presentation.
     */
    private DifferentDisplay mPresentation;

    /**
     * Refreshed from the root window insets by onWindowFocusChanged and by both
     * getDisplayCutoutTop variants and getDisplayCutoutBottom; it stays null on devices without a
     * cutout.
     */
    private DisplayCutout displayCutout;

    /**
     * Sets or clears flag bits on the window's layout params, then writes them back with
     * setAttributes so the window applies them. Other bits are kept: if the flags hold
     * FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and this is called with FLAG_FULLSCREEN and false,
     * the AND with the inverted mask removes only FLAG_FULLSCREEN.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Sets up the window, picks the browser engine by API level, attaches the load, UI and
     * download callbacks, and loads the start page. The three adapters at the end are created last
     * because their constructors take webViewSender, which exists only after one of the two
     * branches has assigned it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        window = getWindow();
        context = getApplicationContext();
        activity = this;
        gson = new Gson();

        // Starts with the status bar visible; the immersive flags are applied later in
        // onWindowFocusChanged once the window has focus.
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, false);

        // On API 19 and 20 only a translucent status bar flag is available. From API 21 that flag
        // is cleared and the status bar colour is set to transparent instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Stops the screen from sleeping while this activity's window is visible, which suits a
        // till left on the counter.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }

        splashLoading = findViewById(R.id.splashLoading);

        progressBar = findViewById(R.id.progressBar);
        // The bar's maximum is 10000 and the engines report progress from 0 to 100, so the
        // progress handlers multiply by 100. For example, 45 percent becomes 4500, which gives the
        // animation finer steps.
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#68B067"), PorterDuff.Mode.SRC_IN);
        progressBar.setMax(10000);

        // Below API 28 the page runs in the XWalkView, and the system WebView is not initialised.
        // Later code must keep checking the same API level before using either view field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            xWalkWebView = findViewById(R.id.xwalkWebView);

            Intent intent = getIntent();
            xWalkWebView.load(startUrl(intent), null);

            // Hardware layers are used from KitKat onward; older versions fall back to a software
            // layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                xWalkWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            xWalkWebView.setResourceClient(new ResourceClient(xWalkWebView) {

                // Marks the page as failed and opens ErrorActivity with the code and description
                // as string extras. When that activity returns, the REQUEST_ERROR_PAGE case
                // reloads the view and shows the splash again.
                @Override
                public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedLoadError(view, errorCode, description, failingUrl);

                    isPageError = true;

                    Intent intent = new Intent(activity, ErrorActivity.class);
                    intent.putExtra("error_code", String.valueOf(errorCode));
                    intent.putExtra("error_description", description);
                    startActivityForResult(intent, REQUEST_ERROR_PAGE);
                }

                // Answers false for every certificate error, so a page with an invalid certificate
                // is not loaded and the failure is handled as a load error.
                @Override
                public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                    callback.onReceiveValue(false);
                }

                // Clears the system UI flags on API 23 and later, hides the splash, then reads the
                // cookies for the loaded URL and stores them under the "cookie" key in the default
                // shared preferences. apply writes the value asynchronously, and each finished
                // load overwrites the previous value.
                @Override
                public void onLoadFinished(XWalkView view, String url) {
                    super.onLoadFinished(view, url);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(0);
                    }

                    splashLoading.setVisibility(View.GONE);

                    xWalkCookieManager = new XWalkCookieManager();
                    xWalkCookieManager.setAcceptCookie(true);
                    xWalkCookieManager.setAcceptFileSchemeCookies(true);
                    String cookieStr = xWalkCookieManager.getCookie(url);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("cookie", cookieStr);
                    editor.apply();
                }

                // Animates the bar from its current value to newProgress×100 over 500 ms with a
                // decelerating curve. At 100 it also clears the UI flags and hides the splash, so
                // the splash disappears on whichever comes first: full progress or onLoadFinished.
                @Override
                public void onProgressChanged(XWalkView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setIndeterminate(false);
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), newProgress * 100);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();

                    if (newProgress == 100) {

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            window.getDecorView().setSystemUiVisibility(0);
                        }

                        splashLoading.setVisibility(View.GONE);
                    }
                }

            });
            // Exposes the bridge as window.Android. The JS_Bind constructor also looks up
            // checkWebView and creates actionSendAdapter, and only one engine branch runs, so that
            // setup happens once per onCreate.
            xWalkWebView.addJavascriptInterface(new JS_Bind(context), "Android");

            xWalkWebView.setUIClient(new CustomUIClient(xWalkWebView) {

                // Delivers null at once, so the page's file input finishes with no file, and only
                // asks for camera and storage permissions if they are missing. No chooser activity
                // is started on this engine.
                @Override
                public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                    uploadFile.onReceiveValue(null);
                    if (!hasPermissions(context, MEDIA_PERMISSIONS)) {
                        ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS, REQUEST_MEDIA_PERMISSIONS);
                    }
                }

            });

            xWalkWebView.setDownloadListener(new XWalkDownloadListener(context) {

                // Without write permission this only requests it; the download is not retried when
                // the permission is granted, so the user has to start it again. blob: URLs live
                // only inside the page, so they are skipped. Any exception from parsing the URL or
                // queueing the request is printed and otherwise ignored.
                @Override
                public void onDownloadStart(String _url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                    if (!hasPermissions(context, WRITE_PERMISSION)) {
                        ActivityCompat.requestPermissions(activity, WRITE_PERMISSION, REQUEST_MEDIA_PERMISSIONS);
                    } else {
                        try {
                            if (!_url.startsWith("blob")) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_url));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(1);
                                // The file name is guessed from the URL, the Content-Disposition
                                // header and the MIME type, and the file is saved under that name
                                // in the public Downloads directory.
                                String fileName = URLUtil.guessFileName(_url, contentDisposition, mimetype);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                showToast(getString(R.string.downloading_file).concat(" ").concat(fileName));
                                @SuppressLint("ServiceCast")
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                if (dm != null) {
                                    dm.enqueue(request);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Wraps the XWalkView; every adapter created later pushes results into the page
            // through this sender.
            webViewSender = new WebViewSender(activity, xWalkWebView);

        }else {

            // From API 28 the system WebView is used. JavaScript, the app cache, database and DOM
            // storage are enabled for the web app, and the wide viewport with overview mode fits
            // the page to the screen width.
            webView = findViewById(R.id.webView);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // JavaScript Interface
            webView.addJavascriptInterface(new JS_Bind(context), "Android");
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);


            // <editor-fold defaultState="collapsed" desc="Контроллер получения данных с сервера (WebViewClient)">

            webView.setWebViewClient(new WebViewClient() {

                // Error code -1 is only logged. Any other code logs the error, marks the page as
                // failed, replaces the content with about:blank and opens ErrorActivity, whose
                // result reloads the start URL.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    log.warn("errorCode: " + errorCode + " description: " + description + " failingUrl: " + failingUrl);
                    if (errorCode != -1) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        isPageError = true;
                        view.loadUrl("about:blank");

                        Intent intent = new Intent(activity, ErrorActivity.class);
                        intent.putExtra("error_code", String.valueOf(errorCode));
                        intent.putExtra("error_description", description);
                        startActivityForResult(intent, REQUEST_ERROR_PAGE);
                    }
                }

                // Cancels the load on any certificate error instead of proceeding with the page.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }

                // Runs for every resource, not only the main page. The saved "cookie" preference
                // therefore ends up holding the cookies for the URL of the last resource loaded,
                // which may be null for a host that has set none.
                @Override
                public void onLoadResource(WebView view, String pageUrl) {
                    super.onLoadResource(view, pageUrl);

                    cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setAcceptFileSchemeCookies(true);
                    String cookieStr = cookieManager.getCookie(pageUrl);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("cookie", cookieStr);
                    editor.apply();
                }

                // Это событие возникает при начале получения контроллером данных с сервера.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    if (isPageError) {
                        isPageError = false;
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                // Это событие возникает после завершения контроллером получения данных с сервера.
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                    splashLoading.setVisibility(View.GONE);

                    if (isPageError) {webView.setVisibility(View.GONE);}
                }

            });

            // </editor-fold>

            // <editor-fold defaultState="collapsed" desc="Контроллер JavaScript-a (WebChromeClient)">

            webView.setWebChromeClient(new WebChromeClient() {

                // Grants every resource the page requests, such as camera or microphone capture,
                // without asking the user; the platform calls this only from API 21.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Grant all resources requested by the page
                    request.grant(request.getResources());
                }

                // Same animation and splash handling as the XWalkView progress callback; the value
                // reported at 100 is mapped onto the bar's maximum of 10000.
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    log.debug("progress: " + newProgress);

                    progressBar.setIndeterminate(false);
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), newProgress * 100);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();

                    if (newProgress == 100) {

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            window.getDecorView().setSystemUiVisibility(0);
                        }

                        splashLoading.setVisibility(View.GONE);
                    }
                }

                // Keeps the callback in mUploadMessages until handleUploadMessages answers it, and
                // passes only the first accepted type to openFileChooser. Returning true tells the
                // WebView that the app will invoke the callback itself.
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    mUploadMessages = filePathCallback;

                    String[] acceptedTypes = fileChooserParams.getAcceptTypes();
                    String type = acceptedTypes[0];
                    MainActivity.this.openFileChooser(type);

                    return true;
                }


                // Replaces the WebView's own alert with a non-cancellable native dialog. Script
                // execution stays paused until OK calls result.confirm(), so the dialog must
                // always end in a confirm. Returning true stops the default dialog from also
                // appearing.
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(getString(R.string.js_alert_title))
                            .setMessage(message)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create().show();

                    return true;
                }


            });
            // </editor-fold>

            webView.setDownloadListener(new DownloadListener() {

                // Same permission and blob handling as the XWalkView listener; the file name and
                // destination are derived the same way.
                @Override
                public void onDownloadStart(String _url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                    if (!hasPermissions(context, WRITE_PERMISSION)) {
                        ActivityCompat.requestPermissions(activity, WRITE_PERMISSION, REQUEST_MEDIA_PERMISSIONS);
                    } else {
                        try {
                            if (!_url.startsWith("blob")) {
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_url));
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(1);
                                String fileName = URLUtil.guessFileName(_url, contentDisposition, mimetype);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                showToast(getString(R.string.downloading_file).concat(" ").concat(fileName));
                                @SuppressLint("ServiceCast")
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                if (dm != null) {
                                    dm.enqueue(request);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Loading starts only after every client and listener is attached, so the first page
            // events reach them.
            Intent intent = getIntent();
            webView.loadUrl(startUrl(intent));

            webViewSender = new WebViewSender(activity, webView);
        }


        AndroidBug5497Workaround.assistActivity(activity);


        // Built once here. enableSkySocket and skySocketIpChangeListener start and stop the
        // service with this same intent, so it must exist before the page can call the bridge.
        skySocketIntent = new Intent(activity, SkySocketService.class);
        bankingPaymentAdapter2 = new BankingPaymentAdapter2(activity, webViewSender);
        fiscalAdapter = new FiscalAdapter(activity, webViewSender);
        weightAdapter2 = new WeightAdapter2(webViewSender);

    }

    /**
     * Returns the shortcut extra only when its scheme, host and port all match the fixed URL, and
     * otherwise returns the fixed URL. Scheme and host are compared without case, and getPort is
     * -1 when no port is written, so a shortcut with an explicit port is rejected against a base
     * without one. A shortcut with no scheme or host fails because equalsIgnoreCase(null) is
     * false.
     */
    private static String startUrl(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_URL)) {
            String extra = intent.getStringExtra(EXTRA_URL);
            if (extra != null) {
                Uri base = Uri.parse(MainActivity.url);
                Uri target = Uri.parse(extra);
                if (base.getScheme().equalsIgnoreCase(target.getScheme())
                        && base.getHost().equalsIgnoreCase(target.getHost())
                        && base.getPort() == target.getPort()) {
                    return extra;
                }
            }
        }
        return MainActivity.url;
    }

    private void openFileChooser(String acceptType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (acceptType != null && !acceptType.equals("")) {
            i.setType(acceptType);
        } else {
            i.setType("*/*");
        }
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), REQUEST_FILE_CHOOSER);
    }

    /**
     * Same chooser as openFileChooser but limited to images; the result goes through the same
     * REQUEST_FILE_CHOOSER path.
     */
    private void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), REQUEST_FILE_CHOOSER);
    }

    /**
     * Turns the chooser result into the Uri array the WebView expects. Clip data fills one entry
     * per item, but a non-null data string then replaces the array with that single URI. For
     * example, three clip items plus a data string give an array of one. A null intent, as on
     * cancel, sends null. The callback is cleared afterwards so it is answered only once.
     */
    private void handleUploadMessages(Intent data) {
        Uri[] results = null;

        try {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            mUploadMessages.onReceiveValue(results);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mUploadMessages = null;
    }

    /**
     * Runs on the main looper because init calls it from the bridge, and a Presentation must be
     * created on the UI thread. It needs at least two displays and shows DifferentDisplay on the
     * second one. Before API 26 it gives the window the system-alert type, which is why init first
     * checks the overlay permission.
     */
    private void openCustomDisplay() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    DisplayManager mDisplayManager;
                    mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

                    Display[] displays = mDisplayManager.getDisplays();
                    if (displays != null && displays.length >= 2 && mPresentation == null) {
                        mPresentation = new DifferentDisplay(MainActivity.this, displays[1]);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) mPresentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        mPresentation.show();
                    }

                }
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * On the one matching device, a fresh LedDisplayComand is created and initialised on every
     * resume. When the ingenico_ua section is enabled, an existing ingenicoUaAdapter is
     * initialised again; onPause and onResume do not rebuild it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (manufacturer.equals("POSIN") && model.equals("JAW-A102L")) {
            ldc = new LedDisplayComand();
            ldc.ledInit();
        }

        if (init != null && init.ingenico_ua != null && init.ingenico_ua.ingenico) {
            if (ingenicoUaAdapter != null) {
                ingenicoUaAdapter.init();
            }

        }
    }

    /**
     * Clears the displays when the activity leaves the foreground. The LED path uses a new
     * LedDisplayComand instance, and the led8 display is cleared and destroyed while its field
     * keeps the same object.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (manufacturer.equals("POSIN") && model.equals("JAW-A102L")) {
            ldc = new LedDisplayComand();
            ldc.ledClear();
        }

        if (init != null && init.smartCubeLed) {
            if (led8DisplayCommand != null) {
                led8DisplayCommand.ledClear();
                led8DisplayCommand.destroy();
            }
        }
    }

    /**
     * Paired with onStop: the pinpad is subscribed only while the activity is visible and only
     * when init enabled mPosPrivat and the adapter exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (init != null && init.mPosPrivat != null && init.mPosPrivat.isUsage) {
            if (mPosPrivatAdapter != null) {
                mPosPrivatAdapter.pinpadSubscribe();
            }
        }
    }

    /**
     * Releases the pinpad subscription taken in onStart, under the same conditions.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (init != null && init.mPosPrivat != null && init.mPosPrivat.isUsage) {
            if (mPosPrivatAdapter != null) {
                mPosPrivatAdapter.pinpadUnsubscribe();
            }
        }
    }

    /**
     * These adapter fields are assigned by JS_Bind.init and read by deinit, the lifecycle methods
     * and the banking result cases.
     */
    private SmartPosAdapter smartPosAdapter;
    private IngenicoAPOSAdapter ingenicoAPOSAdapter;
    private SSIPrivatBankAdapter ssiPrivatBankAdapter;
    private MPosPrivatAdapter mPosPrivatAdapter;
    private SumUpAdapter sumUpAdapter;
    private Intent skySocketIntent;
    /**
     * Tracks only registrations made through enableSkySocket. onDestroy reads it to decide whether
     * to unregister the connectivity receiver, while the registration made in init is undone by
     * deinit instead.
     */
    private boolean skySocketReceiverRegistered = false;

    /**
     * Releases what init built, using the same configuration flags, so `init` must still hold the
     * configuration that created the adapters when this runs. One try block covers every step: if
     * an earlier step throws, the remaining ones are skipped and the exception is only printed.
     */
    private void deinit() {
        try {
            if (init != null) {

                // init creates weightAdapter whenever the weight section is present, so this stop
                // call relies on that same condition.
                if (init.weight != null) {
                    weightAdapter.stop();
                }

                // Setting atol10 to null lets a later init or atol_settings_activity build a fresh
                // instance.
                if (init.atol != null && init.atol.atol && atol10 != null) {atol10.destroy(); atol10 = null;}

                if (init.miniFP != null && init.miniFP.miniFP) {
                    if (miniFPUsbAdapter != null) {miniFPUsbAdapter.destroy();}
                    // The USB adapter is destroyed but kept in its field, and the next init calls
                    // connect on it again. The TCP adapter is set to null so the next init
                    // constructs a new one.
                    if (miniFPTcpIpAdapter != null) {miniFPTcpIpAdapter.disconnect(); miniFPTcpIpAdapter = null;}
                }

                if (init.ingenico_ua != null && init.ingenico_ua.ingenico) {
                    if (ingenicoUaAdapter != null) {ingenicoUaAdapter.release();}
                }

                if (init.mPosPrivat != null && init.mPosPrivat.isUsage) {
                    if (mPosPrivatAdapter != null) {mPosPrivatAdapter.pinpadUnsubscribe();}
                }

                if (init.sumup != null && init.sumup.isUsage) {
                    if (sumUpAdapter != null) {sumUpAdapter.destroy();}
                }

                // Undoes the registration made by init's socket_server branch and stops the
                // service with a fresh intent naming the same class.
                if (init.socket_server != null && init.socket_server.isUsage) {
                    unregisterReceiver(skySocketIpChangeListener);
                    stopService(new Intent(activity, SkySocketService.class));
                }

                if (init.lcdDisplay != null && init.lcdDisplay.isUsage) {
                    if (lcdDisplayAdapter != null) {lcdDisplayAdapter.stop();}
                }

                if (init.verifone != null && init.verifone.isUsage) {
                    if (bankingPaymentAdapter != null) {bankingPaymentAdapter.destroy();}
                }

                if (init.ingenico != null && init.ingenico.isUsage) {
                    if (bankingPaymentAdapter != null) {bankingPaymentAdapter.destroy();}
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: temporary downloads are deleted, adapters are released, the sender is shut
     * down, and the receiver registered by enableSkySocket is removed. Failures are logged so that
     * super.onDestroy, in its own try, still runs.
     */
    @Override
    protected void onDestroy() {
        log.info("onDestroy");
        try {
            deleteDownloadFiles();
            deinit();
            webViewSender.onDestroy();
            if (skySocketReceiverRegistered) {unregisterReceiver(skySocketIpChangeListener);}

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }

        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    /**
     * Reports true below API 23, where permissions are granted at install time, and also when the
     * context or the array is null. Otherwise it stops at the first permission not granted: with
     * CAMERA granted and WRITE_EXTERNAL_STORAGE denied, the result is false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the first grant result for REQUEST_MEDIA_PERMISSIONS is read, into a local variable.
     * The download or file pick that triggered the request is not resumed here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_MEDIA_PERMISSIONS:
                if (grantResults.length > 0) {
                    boolean CAMERA = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                break;
        }
    }

    /**
     * Below API 28 every result is first passed to the XWalkView so its own choosers receive it;
     * the switch then handles this activity's request codes. The whole body is in one try, so a
     * malformed JSON extra from a payment app is printed and the activity keeps running.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            xWalkWebView.onActivityResult(requestCode, resultCode, data);
            }

            switch (requestCode) {
                case REQUEST_FILE_CHOOSER:
                    handleUploadMessages(data);
                    break;
                case REQUEST_ZBAR_SCAN:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String resultQR = data.getStringExtra(EXTRA_ZBAR);
                        String callback = data.getStringExtra(EXTRA_ZBAR_CALLBACK);
                        // Scanned text is escaped so it stays inside the JS string literal
                        if (resultQR != null) {
                            // Backslashes are doubled first so that the backslashes added for
                            // quotes and line breaks are not doubled again. For example, the text
                            // a'b becomes a\'b inside the single-quoted JavaScript literal.
                            resultQR = resultQR.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                        }
                        // The callback name received from the scanner becomes part of the
                        // JavaScript function path, and the escaped text is its single string
                        // argument.
                        webViewSender.sendResult("javascript:app.main.barcode.set." + callback + "('" + resultQR + "')");
                    }
                    break;

                case REQUEST_BLUETOOTH_PRINT:

                    break;

                // Forwards the MAC address chosen in BluetoothActivity to the page's device-list
                // callback; nothing is sent if the scan was cancelled.
                case REQUEST_BLUETOOTH_SCAN:
                    if (resultCode == Activity.RESULT_OK) {
                        String address = data.getStringExtra(EXTRA_MAC);
                        webViewSender.sendResult("javascript:app.settings.device.list.edit.getdevicelist.bluetooth('" + address + "')");
                    }
                    break;

                case REQUEST_ATOL_APK:
                    //<editor-fold desc="REQUEST_ATOL_APK">

                    String json = "";
                    // Nothing reaches the page when the intent is null. An intent without
                    // PARAM_RESULT produces "{}", so ReturnCommand always receives a JSON string.
                    if (data != null) {
                        if (data.hasExtra("PARAM_RESULT")) {
                            json = data.getStringExtra("PARAM_RESULT");
                        } else {
                            json = "{}";
                        }

                        if (json != null) {
                            json = json.replace("\\", "\\\\").replace("'", "\\'")
                                    .replace("\n", "\\n").replace("\r", "\\r");
                        }
                        webViewSender.sendResult("javascript:app.print.protocols.atol_apk.ReturnCommand('" + json + "')");
                    }

                    break;
                //</editor-fold>

                case REQUEST_ERROR_PAGE:
                    //<editor-fold desc="REQUEST_ERROR_PAGE">
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // The reload does not depend on ErrorActivity's result code. The XWalkView
                        // reloads its current page, while the WebView loads the fixed start URL,
                        // so a shortcut URL is not restored here.
                        xWalkWebView.reload(0);
                    }else {
                        webView.loadUrl(url);
                    }
                    // The splash and a light status bar stay in place until the load callbacks
                    // hide the splash and reset the UI flags.
                    splashLoading.setVisibility(View.VISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    break;
                //</editor-fold>
                case REQUEST_CUSTOM_DISPLAY_PERMISSION:
                    //<editor-fold desc="REQUEST_CUSTOM_DISPLAY_PERMISSION">
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // The overlay settings screen returns no useful result code, so the
                        // permission is checked again and the second display is opened only if it
                        // is now granted.
                        if (android.provider.Settings.canDrawOverlays(context)) {
                            openCustomDisplay();
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_ATOL_SETTINGS_ACTIVITY:
                    //<editor-fold desc="REQUEST_ATOL_SETTINGS_ACTIVITY">

                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // DEVICE_SETTINGS is escaped the same way as the scan result before
                            // being passed to ReturnSettings; it is sent only on RESULT_OK with a
                            // non-null intent.
                            String settings = data.getStringExtra("DEVICE_SETTINGS");
                            if (settings != null) {
                                settings = settings.replace("\\", "\\\\").replace("'", "\\'")
                                        .replace("\n", "\\n").replace("\r", "\\r");
                            }
                            webViewSender.sendResult("javascript:app.print.protocols.atol_10.ReturnSettings('"+settings+"')");
                        }
                    }
                    //</editor-fold>

                    break;

                // smp-result-code falls back to 0 when absent. Code 1 sends status 0 with an empty
                // message, and codes 2 through 11 send status 1 with smp-message. Any other value,
                // including 0 and 12, sends nothing. For example, code 5 forwards status 1 and the
                // message text.
                case REQUEST_SUMUP_PAYMENT_RESULT:
                    //<editor-fold desc="REQUEST_SUMUP_PAYMENT_RESULT">

                    if (data != null) {
                        int resultCode1 = data.getIntExtra("smp-result-code", 0);
                        if (resultCode1 == 1) {
                            SumUpAdapter.sendResult(0, "");
                        }else if ((resultCode1 > 1) && (resultCode1 < 12)) {
                            String message = data.getStringExtra("smp-message");
                            SumUpAdapter.sendResult(1, message);
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_SUMUP_LOGIN_RESULT:
                    //<editor-fold desc="REQUEST_SUMUP_LOGIN_RESULT">

                    if (data != null) {
                        // The login result reports only the failing codes 2 through 11; code 1
                        // sends nothing to the page here.
                        int resultCode1 = data.getIntExtra("smp-result-code", 0);
                        if ((resultCode1 > 1) && (resultCode1 < 12)) {
                            String message = data.getStringExtra("smp-message");
                            SumUpAdapter.sendResult(1, message);
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_SUMUP_SETTINGS_RESULT:
                    //<editor-fold desc="REQUEST_SUMUP_SETTINGS_RESULT">

                    if (data != null) {
                        // Same mapping as the payment result: 1 sends status 0, codes 2 through 11
                        // send status 1 with the message, and other codes send nothing.
                        int resultCode1 = data.getIntExtra("smp-result-code", 0);
                        if (resultCode1 == 1) {
                            SumUpAdapter.sendResult(0, "");
                        }else if ((resultCode1 > 1) && (resultCode1 < 12)) {
                            String message = data.getStringExtra("smp-message");
                            SumUpAdapter.sendResult(1, message);
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_SMART_POS_PAYMENT_RESULT:
                    //<editor-fold desc="REQUEST_SMART_POS_PAYMENT_RESULT">
                    if(data != null){
                        // The CARD_PAYMENT_RESPONSE extra is JSON. Gson parses it into the
                        // adapter's own response type and passes it to the adapter's static
                        // sendResult. Without the extra nothing is reported.
                        if(data.hasExtra("CARD_PAYMENT_RESPONSE")){
                            SmartPosAdapter.sendResult(gson.fromJson(data.getStringExtra("CARD_PAYMENT_RESPONSE"), CardPaymentResponse.class));
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_INGENICO_APOS_PAYMENT_RESULT:
                    //<editor-fold desc="REQUEST_INGENICO_APOS_PAYMENT_RESULT">
                    if(data != null){
                        // Same flow as the smart POS result, but the response class comes from the
                        // ingenicoAPOS package. The raw JSON is logged first.
                        if(data.hasExtra("CARD_PAYMENT_RESPONSE")){
                            log.debug(data.getStringExtra("CARD_PAYMENT_RESPONSE"));
                            IngenicoAPOSAdapter.sendResult(gson.fromJson(data.getStringExtra("CARD_PAYMENT_RESPONSE"), pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS.CardPaymentResponse.class));
                        }
                    }
                    break;
                //</editor-fold>

                case REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT:
                    //<editor-fold desc="REQUEST_SSI_PRIVARBANK_PAYMENT_RESULT">
                    if(data != null){
                        // Same flow again with the ssiPrivatBank response class; each banking
                        // result case needs the response class that matches its adapter.
                        if(data.hasExtra("CARD_PAYMENT_RESPONSE")){
                            log.debug(data.getStringExtra("CARD_PAYMENT_RESPONSE"));
                            SSIPrivatBankAdapter.sendResult(gson.fromJson(data.getStringExtra("CARD_PAYMENT_RESPONSE"), pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank.CardPaymentResponse.class));
                        }
                    }
                    break;
                //</editor-fold>

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On gaining focus, the immersive flags are reapplied. A listener then restores them every
     * time the system bars reappear, for example after an edge swipe. The XWalkView gets
     * hide-navigation and sticky immersion from KitKat and only fullscreen flags before that.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    xWalkWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                    xWalkWebView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            xWalkWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            );
                        }
                    });
                } else {
                    xWalkWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

                    xWalkWebView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            xWalkWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    });
                }
            }else {

                // On the WebView path, when hasCutout reports a tall status bar, portrait mode
                // leaves out the fullscreen flags so content stays clear of the cutout, and only
                // navigation is hidden. Landscape and devices without a cutout get the full set of
                // flags.
                if (hasCutout()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    }

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
                        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        });
                    } else { // landscape
                        webView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                webView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        });
                    }
                } else {
                    webView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            webView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs only for configuration changes the activity handles itself, and only acts on API 28 and
     * later. The flags match the WebView branch of onWindowFocusChanged. With a cutout, an
     * orientation that is neither portrait nor landscape changes nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (hasCutout()) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait
                    webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    });
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // landscape
                    webView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            webView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

                        }
                    });

                }
            } else {
                webView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                webView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        webView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                });
            }
        }
    }


    /**
     * Back steps through the WebView's history when possible and always calls exitBy2Click, even
     * after navigating. A quick double press therefore goes back twice and also opens the exit
     * dialog. Every key returns false and super.onKeyDown is never called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && webView.canGoBack()) {
                webView.goBack();
            }

            exitBy2Click();
        }
        return false;
    }

    /**
     * The first press sets the static flag and schedules a Timer to clear it after 300 ms. A press
     * while the flag is set shows the exit dialog. Presses at 0 ms and 200 ms open the dialog,
     * while presses at 0 ms and 400 ms only arm the flag again. Yes closes the task's activities
     * and ends the process.
     */
    private void exitBy2Click() {
        if (!MainActivity.isExit) {
            isExit = true; // Ставим флаг, что мы уже нажимали на кнопку "Назад"

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.isExit = false; // Через 300 мс флаг сбрасывается
                }
            }, 300);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setMessage(R.string.exit);
            adb.setCancelable(false);// если указано false - системная кнопка "Назад" не будет закрывать диалог
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.finishAffinity();
                    System.exit(0);
                }});
            adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }});
            AlertDialog ad = adb.create();
            ad.show();


        }
    }

    /**
     * Bridge calls arrive off the UI thread, so the toast is posted to it. val selects the long
     * duration instead of the short one, and the application context is used.
     */
    private void showToast(String str, boolean val) {
        final String message = str;
        final boolean isLong = val;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int toastLength;
                if (isLong) {
                    toastLength = Toast.LENGTH_LONG;
                } else {
                    toastLength = Toast.LENGTH_SHORT;
                }
                ToastCompat.makeText(context, message, toastLength).show();
            }
        });
    }

    /**
     * Short toast posted to the UI thread; used by the download listeners, the USB permission
     * receivers and atol_settings_apk.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastCompat.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Forwards through the static sender. If onCreate has not yet assigned it, the call is dropped
     * silently instead of throwing.
     */
    public static void sendResult(String name, String value) {
        WebViewSender sender = MainActivity.webViewSender;
        if (sender != null) {
            sender.sendResult(name, value);
        }
    }

    /**
     * Shows a single-button dialog that can only be closed with its Ok button.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        adb.create().show();
    }

    /**
     * Object the page reaches as window.Android; each public method carries both engines' bridge
     * annotations. Print calls first store a printer or label implementation in iPrinters or
     * iLabels, then render HTML. ICapture reads those fields when rendering ends, so a second
     * print request made before the first render completes changes which printer the first
     * callback uses.
     */
    public class JS_Bind {

        private final Context context;
        private final USBAdapter2 usb;

        private final WebView webView;
        private final HtmlToImage htmlToImage;
        private final HtmlToImage2 htmlToImage2;
        private final ICapture iCapture;

        /**
         * Filter shared by both USB permission receivers so they only see broadcasts carrying
         * ACTION_USB_PERMISSION.
         */
        private final IntentFilter permissionIntent = new IntentFilter(MainActivity.ACTION_USB_PERMISSION);
        /**
         * Holds the most recently registered receiver so that its own onReceive can unregister it
         * after the first matching broadcast.
         */
        private BroadcastReceiver mUsbReceiver = null;

        private IPrinters iPrinters;
        private ILabels iLabels;

        private PrintData data;

        /**
         * checkWebView is the view both HtmlToImage renderers draw on, and both report to the
         * single ICapture instance. The constructor also assigns the outer activity's
         * actionSendAdapter, which action_send uses.
         */
        private JS_Bind(Context context) {
            this.context = context;
            this.usb = new USBAdapter2(context);

            webView = findViewById(R.id.checkWebView);
            htmlToImage = new HtmlToImage(webView);
            htmlToImage2 = new HtmlToImage2(webView);
            
            iCapture = new ICapture();
            htmlToImage.registerCallBack(iCapture);
            htmlToImage2.registerCallBack(iCapture);

            actionSendAdapter = new ActionSendAdapter(activity);
        }

        /**
         * Parses a Device description and acts only when os is "android". The type "rro" goes to
         * fiscalAdapter, "banking" to bankingPaymentAdapter2 and "libra" to weightAdapter2, and
         * isUsage chooses init or deinit. Other types are ignored. These three adapters come from
         * onCreate, so this works even before init.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void initDevice(String json) {
            // <editor-fold defaultstate="collapsed" desc="initDevice()">

            log.debug("initDevice: " + json);
            Device device = gson.fromJson(json, Device.class);
            if (device.os.equals("android")) {
                switch (device.type) {
                    case "rro":
                        if (device.isUsage) {
                            fiscalAdapter.initFiscalDevice(device);
                        } else {
                            fiscalAdapter.deInitFiscalDevice(device);
                        }
                        break;

                    case "banking":
                        if (device.isUsage) {
                            bankingPaymentAdapter2.initBankingDevice(device);
                        } else {
                            bankingPaymentAdapter2.deInitBankingDevice(device);
                        }
                        break;

                    case "libra":
                        if (device.isUsage) {
                            weightAdapter2.initWeightDevice(device);
                        } else {
                            weightAdapter2.deInitWeightDevice(device);
                        }
                        break;

                }
            }
            // </editor-fold>
        }

        /**
         * Replaces `init` with the parsed configuration and builds or starts the adapter for each
         * enabled section. bankingPaymentAdapter is created before the payment-terminal adapters
         * so each one can be attached to it through a setter. deinit releases these using the same
         * flags, so it should run while the old configuration is still stored.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void init(String json) {

            // <editor-fold defaultState="collapsed" desc="init()">
            log.debug("init: " + json);
            init = gson.fromJson(json, InitComponents.class);

            if (init.weight != null) {

                weightAdapter = new WeightAdapter(webViewSender, init.weight);
                weightAdapter.start();
            }

            // On API 23 and later without overlay permission, the settings screen is opened and
            // its REQUEST_CUSTOM_DISPLAY_PERMISSION result opens the second display. Otherwise the
            // display opens at once.
            if (init.dualDisplay) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.canDrawOverlays(context)) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CUSTOM_DISPLAY_PERMISSION);
                    }else {
                        openCustomDisplay();
                    }
                }else {
                    openCustomDisplay();
                }
            }


            // atol10 is built only when it is null, so a repeated init keeps the existing instance
            // with its original settings string.
            if (init.atol != null) {
                if (init.atol.atol) {
                    String atol_settings = init.atol.settings.toString();
                    if (atol10 == null) {
                        atol10 = new Atol10(webViewSender, activity, atol_settings);
                    }
                }
            }


            // connType "usb" reuses or creates the USB adapter and connects, and "ip" reuses or
            // creates the TCP adapter and runs it. Any other value starts nothing, and miniFP()
            // will then route no commands.
            if (init.miniFP != null) {
                if (init.miniFP.miniFP) {
                    String connType = init.miniFP.connType;

                    if (connType.equals("usb")) {
                        if (miniFPUsbAdapter == null) {
                            miniFPUsbAdapter = new MiniFPUsbAdapter(context, webViewSender, init.miniFP);
                        }
                        miniFPUsbAdapter.connect();

                    } else if (connType.equals("ip")) {
                        if (miniFPTcpIpAdapter == null) {
                            miniFPTcpIpAdapter = new MiniFPTcpIpAdapter(context, webViewSender, init.miniFP);
                        }
                        miniFPTcpIpAdapter.run();
                    }
                }
            }

            // A new routing adapter is created on every init; bankingPayment sends each request to
            // it before falling back to bankingPaymentAdapter2.
            bankingPaymentAdapter = new BankingPaymentAdapter(activity, webViewSender, init);

            // The adapter is initialised and then given the configured device path. onResume calls
            // init on it again and deinit releases it.
            InitComponents.IngenicoUa ingenicoUa = init.ingenico_ua;
            if (ingenicoUa != null && ingenicoUa.ingenico) {
                ingenicoUaAdapter = new IngenicoUaAdapter(activity, webViewSender, ingenicoUa);
                ingenicoUaAdapter.init();

                String path = ingenicoUa.device;
                ingenicoUaAdapter.setDevice(path);

                bankingPaymentAdapter.setIngenicoUaAdapter(ingenicoUaAdapter);
            }

            // The mPosPrivat adapter is created only once and reused across inits; onStart and
            // onStop subscribe and unsubscribe its pinpad.
            InitComponents.MPosPrivat mPosPrivat = init.mPosPrivat;
            if(mPosPrivat!=null
                    && mPosPrivat.isUsage) {
                if (mPosPrivatAdapter == null) mPosPrivatAdapter = new MPosPrivatAdapter(activity, webViewSender, mPosPrivat);

                bankingPaymentAdapter.setmPosPrivatAdapter(mPosPrivatAdapter);
            }

            // Each terminal section below is created fresh, initialised where the adapter has an
            // init method, and attached to bankingPaymentAdapter. Only sections with isUsage true
            // are built.
            InitComponents.SumUp sumUp = init.sumup;
            if(sumUp!=null && sumUp.isUsage) {
                sumUpAdapter = new SumUpAdapter(activity, webViewSender, sumUp);
                sumUpAdapter.init();

                bankingPaymentAdapter.setSumUpAdapter(sumUpAdapter);
            }


            InitComponents.SmartPos smartPos = init.smart_pos;
            if(smartPos!=null && smartPos.isUsage) {
                smartPosAdapter = new SmartPosAdapter(activity, webViewSender, smartPos);
                smartPosAdapter.init();
                bankingPaymentAdapter.setSmartPosAdapter(smartPosAdapter);
            }


            InitComponents.IngenicoAPOS ingenicoAPOS = init.ingenico_apos;
            if(ingenicoAPOS!=null && ingenicoAPOS.isUsage) {
                ingenicoAPOSAdapter = new IngenicoAPOSAdapter(activity, webViewSender, ingenicoAPOS);
                ingenicoAPOSAdapter.init();
                bankingPaymentAdapter.setIngenicoAPOSAdapter(ingenicoAPOSAdapter);
            }

            InitComponents.Verifone verifone = init.verifone;
            if(verifone!=null && verifone.isUsage) {
                verifoneAdapter = new VerifoneAdapter(activity, webViewSender, verifone);
                bankingPaymentAdapter.setVerifoneAdapter(verifoneAdapter);
            }

            // This printer instance is local and only initialised here; print requests construct
            // their own instance in escpos_ingenico_apos.
            InitComponents.IngenicoAPOSPrinter setIngenicoAPOSPrinter = init.ingenico_apos_printer;
            if(setIngenicoAPOSPrinter!=null && setIngenicoAPOSPrinter.isUsage) {
                IngenicoAPOSPrinter ingenicoAPOSPrinter = new IngenicoAPOSPrinter(activity);
                ingenicoAPOSPrinter.init();
            }

            InitComponents.SSIPrivatBank ssiPrivatBank = init.ssi_privatbank;
            if(ssiPrivatBank!=null && ssiPrivatBank.isUsage) {
                ssiPrivatBankAdapter = new SSIPrivatBankAdapter(activity, webViewSender, ssiPrivatBank);
                ssiPrivatBankAdapter.init();
                bankingPaymentAdapter.setSSIPrivatBankAdapter(ssiPrivatBankAdapter);

            }



            // This adapter is attached only when the protocol is exactly "bposlight"; other
            // protocol values leave the routing adapter without it.
            InitComponents.Ingenico ingenico = init.ingenico;
            if(ingenico != null && ingenico.isUsage && ingenico.protocol.equals("bposlight")) {
                ingenicoAdapter = new IngenicoAdapter(activity, webViewSender, ingenico);
                bankingPaymentAdapter.setIngenicoAdapter(ingenicoAdapter);

            }


            // Registers the connectivity listener, which starts the socket service on connect and
            // stops it on disconnect. deinit unregisters it under the same flag.
            if (init.socket_server != null && init.socket_server.isUsage) {

                registerReceiver(skySocketIpChangeListener,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            }

            // The LCD adapter is started here; clientdisplaylcd forwards JSON to it under the same
            // lcdDisplay.isUsage check.
            LcdDisplay lcdDisplay = init.lcdDisplay;
            if(lcdDisplay != null && lcdDisplay.isUsage) {
                lcdDisplayAdapter = new LcdDisplayAdapter(activity, lcdDisplay);
                lcdDisplayAdapter.start();
            }
            // </editor-fold>
        }

        /**
         * Returns a Gson serialisation of a freshly constructed DeviceInfo; nothing is cached
         * between calls.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getDeviceInfo() {
            DeviceInfo deviceInfo = new DeviceInfo();
            return gson.toJson(deviceInfo);
        }

        /**
         * Page toasts always use the long duration and are posted to the UI thread by the outer
         * showToast.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void showToast(String text) {
            MainActivity.this.showToast(text, true);
        }

        /**
         * Passes whatever URI the page supplies to ACTION_VIEW. If no app can handle it,
         * startActivity throws ActivityNotFoundException back into the bridge call.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void openurl(String text) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            startActivity(browserIntent);
        }

        /**
         * Posts the JSON on the default EventBus for every subscriber to DualDisplayDataEvent;
         * nothing is sent when no subscriber is registered.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setDualDisplayData(String json) {
            EventBus.getDefault().post(new DualDisplayDataEvent(json));
        }


        /**
         * Returns nothing to the page; any reply from the request is not passed back through this
         * method.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void httpsender(String url, String data) {
            new HttpSender().execute(url, data);
        }

        /**
         * Synchronous: the page's script waits until HttpSender2.send returns, then gets the
         * sent-data object as JSON.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String httpsender2(String json) {
            // <editor-fold defaultState="collapsed" desc="httpsender2()">

            HttpSenderReceivedData receivedData = gson.fromJson(json, HttpSenderReceivedData.class);

            final HttpSender2 httpSender = new HttpSender2();
            HttpSenderSentData sentData = httpSender.send(receivedData);

            return gson.toJson(sentData);
            // </editor-fold>
        }

        /**
         * true starts the service, registers the connectivity listener and sets
         * skySocketReceiverRegistered. false reverses all three. unregisterReceiver throws
         * IllegalArgumentException for a receiver that is not registered, so false is only valid
         * after true.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void enableSkySocket(boolean usage) {
            if (usage) {
                startService(skySocketIntent);
                MainActivity.this.registerReceiver(skySocketIpChangeListener,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                skySocketReceiverRegistered = true;

            } else {
                stopService(skySocketIntent);
                MainActivity.this.unregisterReceiver(skySocketIpChangeListener);
                skySocketReceiverRegistered = false;
            }
        }

        /**
         * Answers by scanning the running services for SkySocketService's class name.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public boolean isSkySocket() {
            return isMyServiceRunning(SkySocketService.class);
        }

        /**
         * bankingPaymentAdapter exists only after init. A false return from its processJson means
         * the request was not taken, and the JSON is passed to bankingPaymentAdapter2 instead.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void bankingPayment(String json) {
            // <editor-fold defaultstate="collapsed" desc="bankingPayment()">

            log.debug("bankingPayment: " + json);

            if (!bankingPaymentAdapter.processJson(json)) {
                bankingPaymentAdapter2.processJson(json);
            }

            // </editor-fold>
        }
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void fiscalOperation(String json) {
            // <editor-fold defaultstate="collapsed" desc="fiscalOperation()">

            log.debug("fiscalOperation: " + json);

            fiscalAdapter.processJson(json);

            // </editor-fold>
        }

        /**
         * Returns the USB device list JSON and also pushes the same string into the page's usb
         * callback. The page can therefore read it directly or wait for the callback.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String getdevicelist() {

            String json = usb.getDeviceListJson();
            webViewSender.sendResult("javascript:app.settings.device.list.edit.getdevicelist.usb('" + json + "')");
            return json;
        }

        /**
         * Called when an HTML render finishes. requestType "printer" casts the request to the
         * ESC/POS Request and reads printer.mode, while "label" casts to the TSPL Request and
         * reads printParams.printMode. Mode "text" prints text and "image" prints the rendered
         * image; other types or modes are ignored.
         */
        private class ICapture implements pro.renbevia.module.imageCapture.ICapture {

            @Override
            public void callingBack(HtmlImageData htmlImageData, Object request, String requestType) {


                switch (requestType) {

                    case "printer":
                        Request devRequest = (Request) request;
                        String mode = devRequest.printer.mode;
                        switch (mode) {
                            case "text":
                                System.out.println("expr = printText(request)");
                                iPrinters.printText(devRequest);
                                break;

                            case "image":
                                iPrinters.printImage(devRequest, htmlImageData);
                                break;
                        }

                        break;

                    case "label":
                        pro.renbevia.module.label.tspl.model.Request devRequest1 = (pro.renbevia.module.label.tspl.model.Request) request;

                        String mode1 = devRequest1.data.printParams.printMode;
                        switch (mode1) {
                            case "text":
                                iLabels.printText(devRequest1);
                                break;

                            case "image":
                                iLabels.printImage(devRequest1, htmlImageData);
                                break;
                        }

                        break;


                }
            }
        }

        /**
         * Does nothing before init. The POSIN LED is driven only when posinLed is set and the
         * device matches, and the led8 display only when smartCubeLed is set; both objects are
         * created on first use. One JSON can go to both displays.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clientdisplay(String json) {

            if (init != null) {

                if (init.posinLed && manufacturer.equals("POSIN") && model.equals("JAW-A102L")) {
                    if (ldc == null) {
                        ldc = new LedDisplayComand();
                    }

                    ldc.ledPrintJson(json);
                }


                if (init.smartCubeLed) {

                    if (led8DisplayCommand == null) {
                        led8DisplayCommand = new Led8DisplayCommand(context);
                    }

                    led8DisplayCommand.ledPrintJson(json);
                }
            }
        }

        /**
         * Forwards only when init enabled the LCD display, which is also when init created and
         * started lcdDisplayAdapter.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clientdisplaylcd(String json) {

            if (init != null && init.lcdDisplay != null && init.lcdDisplay.isUsage) {
                lcdDisplayAdapter.sendJson(json);
            }

        }

        /**
         * Every ESC/POS entry point follows this pattern: choose the printer implementation, parse
         * the Request, and render its HTML, or an empty string when there is none, under type
         * "printer". The actual printing happens later in ICapture.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_posin(String json) {

            iPrinters = new Posin();

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

        }


        /**
         * Same flow as escpos_posin, with a Sunmi printer bound to this activity.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_sunmi(String json) {

            iPrinters = new Sunmi(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

        }

        /**
         * Same flow as escpos_posin, with DraleroPrinter2 as the printer.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_dralero(String json) {

            iPrinters = new DraleroPrinter2(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

        }

        /**
         * Same flow as escpos_posin, with SmartPosPrinter as the printer.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_smartpos(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_smartpos()">
            log.info("escpos_smartpos");
            iPrinters = new SmartPosPrinter(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");
            // </editor-fold>
        }

        /**
         * Same flow as escpos_posin, with a new IngenicoAPOSPrinter for each request.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_ingenico_apos(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_ingenico_apos()">
            log.info("escpos_ingenico_apos");
            iPrinters = new IngenicoAPOSPrinter(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");
            // </editor-fold>
        }

        /**
         * Same flow as escpos_posin, with X990PosPrinter as the printer.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_x990(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_x990()">
            log.info("escpos_x990");
            iPrinters = new X990PosPrinter(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");
            // </editor-fold>
        }

        /**
         * Same flow as escpos_posin, but the rendered result goes to SystemPrint.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void system_print(String json) {
            // <editor-fold defaultstate="collapsed" desc="system_print()">
            log.info("system_print");
            iPrinters = new SystemPrint(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");
            // </editor-fold>
        }

        /**
         * Parses the ActionSend JSON and hands it to the adapter created in the JS_Bind
         * constructor.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void action_send(String json) {
            // <editor-fold defaultstate="collapsed" desc="action_send()">
            log.info("action_send");
            ActionSend data = gson.fromJson(json, ActionSend.class);
            actionSendAdapter.send(data);
            // </editor-fold>
        }

        /**
         * Runs "pm clear" for this package as a separate shell process. Exceptions from starting
         * the process are printed and not reported to the page.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clearAppData() {
            // <editor-fold defaultstate="collapsed" desc="clearAppData()">

            try {
                // Clearing app data
                String packageName = getApplicationContext().getPackageName();
                log.info("clearing app data");
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear "+packageName);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // </editor-fold>
        }

        /**
         * Clears the cache of whichever engine is active, chosen by the same API-level test as
         * onCreate, including files on disk.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void clearBrowserData() {
            // <editor-fold defaultstate="collapsed" desc="clearBrowserData()">

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
                    // Clearing browser cache
                    xWalkWebView.clearCache(true);
                }else {
                    // Clearing browser cache
                    webView.clearCache(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // </editor-fold>
        }

        /**
         * connection is a "productId_vendorId" string, the format the receiver rebuilds; for
         * example product 10 and vendor 20 give "10_20". A null from setDevice means nothing is
         * printed. With permission the label renders at once. Otherwise permission is requested
         * and checked again immediately, and failing that a receiver waits for the grant, renders
         * only for the matching device, toasts on denial, and unregisters itself.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void tspl_usb(String json) {
            // <editor-fold desc="tspl_usb">
            log.info("tspl_usb");
            pro.renbevia.module.label.tspl.model.Request devRequest = gson.fromJson(json, pro.renbevia.module.label.tspl.model.Request.class);

            final String connection = devRequest.data.connectionParams.usb;

            if (usb.setDevice(connection, false) != null) {
                if (usb.hasPermission()) {
                    iLabels = new TSPLUsbPrinter(activity);

                    htmlToImage.saveHtmlImage((devRequest.printData.html != null? devRequest.printData.html : ""), devRequest, "label");

                } else {
                    usb.requestPermission();
                    if (usb.hasPermission()) {
                        iLabels = new TSPLUsbPrinter(activity);

                        htmlToImage.saveHtmlImage((devRequest.printData.html != null? devRequest.printData.html : ""), devRequest, "label");

                    }else {
                        mUsbReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (ACTION_USB_PERMISSION.equals(action)) {
                                    synchronized (this) {
                                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                            if(device != null){
                                                String result = device.getProductId() + "_" + device.getVendorId();
                                                if (result.equals(connection)) {//call method to set up device communication

                                                    iLabels = new TSPLUsbPrinter(activity);

                                                    htmlToImage.saveHtmlImage((devRequest.printData.html != null? devRequest.printData.html : ""), devRequest, "label");


                                                }
                                            }
                                        } else {
                                            showToast(getMainActivity().getString(R.string.permission_denied_for_device));
                                        }
                                        unregisterReceiver(mUsbReceiver);
                                    }
                                }
                            }
                        };
                        registerReceiver(mUsbReceiver, permissionIntent);
                    }
                }
            }
            //</editor-fold>
        }

        /**
         * Same permission flow as tspl_usb, but it renders an ESC/POS Request under type "printer"
         * with UniversalUSB2. The receiver compares the granted device with
         * devRequest.printer.connection.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_universal_usb(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_universal_usb()">
            log.info("escpos_universal_usb");
            log.debug(json);

            Request devRequest = gson.fromJson(json, Request.class);

            final String connection = devRequest.printer.connection;

            if (usb.setDevice(connection, false) != null) {
                if (usb.hasPermission()) {
                    iPrinters = new UniversalUSB2(activity);
                    htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

                } else {
                    usb.requestPermission();

                    if (usb.hasPermission()) {
                        iPrinters = new UniversalUSB2(activity);
                        htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

                    }else {
                        mUsbReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (ACTION_USB_PERMISSION.equals(action)) {
                                    synchronized (this) {
                                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                            if(device != null){
                                                String result = device.getProductId() + "_" + device.getVendorId();
                                                if (result.equals(devRequest.printer.connection)) {//call method to set up device communication

                                                    iPrinters = new UniversalUSB2(activity);
                                                    htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

                                                }
                                            }
                                        } else {
                                            showToast(getMainActivity().getString(R.string.permission_denied_for_device));
                                        }
                                        unregisterReceiver(mUsbReceiver);
                                    }
                                }
                            }
                        };
                        registerReceiver(mUsbReceiver, permissionIntent);
                    }
                }
            }

            //</editor-fold>
        }

        /**
         * Same flow as escpos_posin over a network connection; there is no permission step before
         * rendering.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_universal_ethernet(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_universal_ethernet()">
            iPrinters = new UniversalEthernet();

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

            //</editor-fold>
        }

        /**
         * Same flow as escpos_posin over Bluetooth with UniversalBluetooth; the device address is
         * expected to come from a prior bluetoothSearch.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void escpos_universal_bluetooth(String json) {
            // <editor-fold defaultstate="collapsed" desc="escpos_universal_bluetooth()">
            iPrinters = new UniversalBluetooth(activity);

            Request devRequest = gson.fromJson(json, Request.class);
            htmlToImage.saveHtmlImage((devRequest.html != null? devRequest.html.code : ""), devRequest, "printer");

            //</editor-fold>
        }

        /**
         * The address chosen in BluetoothActivity comes back through the REQUEST_BLUETOOTH_SCAN
         * case to the page's bluetooth list callback.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void bluetoothSearch() {
            // <editor-fold defaultstate="collapsed" desc="bluetoothSearch()">

            Intent intent = new Intent(context, BluetoothActivity.class);
            MainActivity.this.startActivityForResult(intent, REQUEST_BLUETOOTH_SCAN);

            // </editor-fold>
        }

        /**
         * The callback name travels through the scanner activity and back, and becomes the
         * function name in the REQUEST_ZBAR_SCAN case. Without any camera the page receives a
         * message with type 4 instead.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void qrscan(String callback) {
            // <editor-fold defaultstate="collapsed" desc="qrscan()">

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Intent intent = new Intent(context, ScannerActivity2.class);
                intent.putExtra(MainActivity.EXTRA_ZBAR_CALLBACK, callback);
                MainActivity.this.startActivityForResult(intent, REQUEST_ZBAR_SCAN);

            } else {
                webViewSender.sendMessage(4, getString(R.string.camera_not_found));
            }

            // </editor-fold>
        }

        /**
         * Each call wraps the JSON in a new FPrintData with the shared sender and prints through a
         * new AtolComandAdapter; no state is kept between calls.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void atol(String json) {
            // <editor-fold defaultState="collapsed" desc="atol()">

            log.debug("atol: " + json);
            final FPrintData data = new FPrintData(json);
            data.setWebViewSender(webViewSender);

            AtolComandAdapter atolComandAdapter = new AtolComandAdapter(data);
            atolComandAdapter.print();

            // </editor-fold>
        }

        /**
         * Starts an activity by implicit action with the JSON as PARAM_REQUEST. The reply comes
         * back in the REQUEST_ATOL_APK case. startActivityForResult throws
         * ActivityNotFoundException when no installed app handles the action.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void atol_apk(String json) {
            // <editor-fold defaultState="collapsed" desc="atol_apk()">

            log.debug("atol_apk: " + json);
            Intent intent = new Intent();
            intent.setAction("ru.obvonex.drivers10.service.PROCESS_TASK");
            intent.putExtra("PARAM_REQUEST", json);
            startActivityForResult(intent, REQUEST_ATOL_APK);

            // </editor-fold>
        }

        /**
         * Commands are ignored until init or atol_settings_activity has created atol10.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void atol_10(String json) {
            // <editor-fold defaultState="collapsed" desc="atol_10()">

            if (atol10 != null) {atol10.processJson(json);}

            // </editor-fold>
        }

        /**
         * Reuses atol10 or builds it from init.atol.settings, so before init, or without an atol
         * section, the fallback path dereferences null. Settings chosen there return through
         * REQUEST_ATOL_SETTINGS_ACTIVITY.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void atol_settings_activity() {
            // <editor-fold defaultState="collapsed" desc="atol_settings_activity()">

            if (atol10 != null) {
                atol10.startSettingsActivity();
            } else {
                String atol_settings = init.atol.settings.toString();
                atol10 = new Atol10(webViewSender, activity, atol_settings);
                atol10.startSettingsActivity();
            }

            // </editor-fold>
        }

        /**
         * getLaunchIntentForPackage returns null when the package is not installed, and then only
         * a toast is shown.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void atol_settings_apk() {
            // <editor-fold defaultState="collapsed" desc="atol_settings_apk()">

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("ru.obvonex.drivers10.service");
            if (launchIntent != null) {
                startActivity(launchIntent);//null pointer check in case package name was not found
            }else {
                showToast("Приложение Atol не установлено");
            }

            // </editor-fold>
        }



        /**
         * Routes by the connType stored by init, so it needs an earlier init with a miniFP
         * section. Commands for a connection whose adapter was never created are dropped.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void miniFP(String json) {
            // <editor-fold defaultState="collapsed" desc="miniFP()">

            log.debug("miniFP: " + json);

            String connType = init.miniFP.connType;

            if (connType.equals("usb")) {
                if (miniFPUsbAdapter != null) miniFPUsbAdapter.processJson(json);
            }

            if (connType.equals("ip")) {
                if (miniFPTcpIpAdapter != null) miniFPTcpIpAdapter.processJson(json);
            }

            // </editor-fold>
        }


        /**
         * With an existing adapter it just refreshes the list. Otherwise a temporary adapter with
         * a default IngenicoUa config is initialised, queried, released and set back to null, so
         * listing devices leaves no adapter behind. Either way the result is a JSON array of
         * strings.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String ingenico_ua_getDevices() {
            // <editor-fold defaultstate="collapsed" desc="ingenico_ua_getDevices()">

            log.debug("ingenico_ua_getDevices");
            if (ingenicoUaAdapter != null) {
                List<String> deviceList = ingenicoUaAdapter.refreshDeviceList();

                log.debug("devices");
                for (String device : deviceList) {
                    log.debug(device);
                }

                log.debug(gson.toJson(deviceList));

                return gson.toJson(deviceList);
            }else {
                InitComponents.IngenicoUa ingenicoUa = new InitComponents.IngenicoUa();


                ingenicoUaAdapter = new IngenicoUaAdapter(activity, webViewSender, ingenicoUa);
                ingenicoUaAdapter.init();

                List<String> deviceList = ingenicoUaAdapter.refreshDeviceList();

                log.debug("devices");
                for (String device : deviceList) {
                    log.debug(device);
                }

                log.debug(gson.toJson(deviceList));

                ingenicoUaAdapter.release();
                ingenicoUaAdapter = null;

                return gson.toJson(deviceList);
            }


            // </editor-fold>
        }



        /**
         * Exposes the activity's deinit to the page; it runs on the bridge's calling thread.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void deinit() {
            MainActivity.this.deinit();
        }

        /**
         * Builds a News item from the page's title and text plus fixed extra values and posts it
         * through the Notification module.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void notification(String title, String text) {
            Notification notification = new Notification(MainActivity.this);
            News news = new News(title, text, "1", "", -1);
            notification.newsNotification(news);
        }

        /**
         * Starts this app's launch activity with CLEAR_TOP and NEW_TASK, then finishes every
         * activity in the task and ends the process with System.exit(0).
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void restart() {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(mStartActivity);
            }
            MainActivity.this.finishAffinity();
            System.exit(0);
        }

        /**
         * Same as restart(), but it adds the shortcut under EXTRA_URL; on the next launch startUrl
         * uses it only if it has the same scheme, host and port as the fixed URL.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void restart(String shortcuts) {
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mStartActivity.putExtra(MainActivity.EXTRA_URL, shortcuts);
                MainActivity.this.startActivity(mStartActivity);
            }
            MainActivity.this.finishAffinity();
            System.exit(0);
        }

        /**
         * Finishes the task's activities and ends the process at once, without the confirmation
         * dialog that Back shows.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void exit() {
            MainActivity.this.finishAffinity();
            System.exit(0);
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setLogLevel(String level) {
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setServerLogging(boolean val) {
        }

        /**
         * Returns a fixed integer written into this method, not a value read from the installed
         * package.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int getAppVersion() {
            return 96;
        }

        /**
         * The top safe inset in pixels on API 28 and later, or 0 without a cutout or on older
         * versions; the insets are re-read on every call.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int getDisplayCutoutTop() {
            // <editor-fold defaultState="collapsed" desc="getDisplayCutoutTop()">

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    return displayCutout.getSafeInsetTop();
                }
            }
            return 0;

            // </editor-fold>
        }

        /**
         * Same as getDisplayCutoutTop but for the bottom safe inset; it also refreshes the shared
         * displayCutout field.
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int getDisplayCutoutBottom() {
            // <editor-fold defaultState="collapsed" desc="getDisplayCutoutBottom()">

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    return displayCutout.getSafeInsetBottom();
                }
            }

            return 0;

            // </editor-fold>
        }

        /**
         * Lets the USB permission receivers reach the activity, because inside their anonymous
         * classes `this` is the receiver.
         */
        final MainActivity getMainActivity() {
            return MainActivity.this;
        }
    }

    //check service is running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Matches by fully qualified class name. From API 26 getRunningServices returns only the
        // caller's own services, which is enough here because SkySocketService belongs to this
        // app.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Activity-side copy of the bridge's top-inset query for Java callers: 0 below API 28 or when
     * no cutout is reported.
     */
    public int getDisplayCutoutTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                return displayCutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * Treats a status bar taller than 24 dp as a sign of a display cutout. At 480 dpi, 24 dp is 72
     * px, so a 96 px status bar returns true. If the platform dimension is not found, the height
     * stays 0 and the result is false.
     */
    public boolean hasCutout() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        final int minVal = 24;
        return (result > this.convertDpToPixel(minVal));
    }

    /**
     * Multiplies dp by densityDpi divided by the 160 dpi baseline and rounds the result. At 420
     * dpi, 24 dp gives 24 × 2.625 = 63 px. The system resources are used, so app overrides do not
     * affect it.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Deletes the plain files at the top level of the app's external Downloads folder and leaves
     * subfolders and their contents alone. If getExternalFilesDir returns null because storage is
     * unavailable, the exception is caught and nothing is deleted.
     */
    private void deleteDownloadFiles() {
        log.debug("deleteDownloadFiles()");
        //<editor-fold defaultState="collapsed" desc="deleteDownloadFiles">
        try {
            File downloadFiles = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            log.error(downloadFiles.getAbsolutePath());


            if (downloadFiles.isDirectory()) {
                log.error("isDirectory()");
                File[] files = downloadFiles.listFiles();
                if (files != null) {
                    log.error("files != null");
                    for (File file : files) {
                        log.error(file.getAbsolutePath());
                        if (!file.isDirectory()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        //</editor-fold>
    }

    // ====================== WEBSOCKET =========================================================


    /**
     * Starts the socket service when the network connects and stops it when the network disconnects
     */
    private final BroadcastReceiver skySocketIpChangeListener = new BroadcastReceiver() {
        final Logger log = LoggerFactory.getLogger(BroadcastReceiver.class);

        // Registered by init's socket_server branch and by enableSkySocket, both on
        // CONNECTIVITY_ACTION. A connected network starts the service with skySocketIntent, and
        // any other state stops it. A broadcast without network info is ignored. Starting a
        // service that is already running delivers another start command to the same instance.
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (info.isConnected()) {
                    log.debug("Connected");
                    startService(skySocketIntent);
                } else {
                    log.debug("Disconnected");
                    stopService(skySocketIntent);
                }
            }

        }
    };


}
