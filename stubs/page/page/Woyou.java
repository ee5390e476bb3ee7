/*
 * Host action ["@woyou"]: the vendor printer/LCD service (package woyou.aidlservice.jiuiv5) is
 * installed on this device. Binding to it (action woyou.aidlservice.jiuiv5.IWoyouService) then gets
 * this service, which records every call as one line in calls (a picture as its size) and shows it.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class Woyou extends IWoyouService.Stub {
    /** The calls to the service last installed. */
    public static volatile List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<String> log = calls = Collections.synchronizedList(new ArrayList<>());
    private final Page page;

    private Woyou(Page page) {
        this.page = page;
    }

    public static void run(Page page, JsonArray args) {
        install(page);
    }

    /** Installs the service for this run; calls starts empty. */
    public static void install(Page page) {
        String pkg = "woyou.aidlservice.jiuiv5";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(pkg + ".IWoyouService").setPackage(pkg),
                new ComponentName(pkg, pkg + ".WoyouService"), new Woyou(page));
    }

    private void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            sb.append(i > 0 ? ", " : "").append(a instanceof Bitmap
                    ? ((Bitmap) a).getWidth() + "x" + ((Bitmap) a).getHeight() : a instanceof String ? "\"" + a + "\"" : a);
        }
        String call = sb.append(')').toString();
        log.add(call);
        page.print("woyou: " + call);
    }

    /**
     * Each method here only records the call and never invokes the ICallback it is given, unlike
     * the vendor service, which reports each call's result through that callback; code that waits
     * for such a result gets none from this stub.
     */
    @Override public void openDrawer(ICallback callback) { record("openDrawer"); }
    @Override public void printerInit(ICallback callback) { record("printerInit"); }
    @Override public void setAlignment(int alignment, ICallback callback) { record("setAlignment", alignment); }
    @Override public void printBitmap(Bitmap bitmap, ICallback callback) { record("printBitmap", bitmap); }
    @Override public void lineWrap(int n, ICallback callback) { record("lineWrap", n); }
    @Override public void cutPaper(ICallback callback) { record("cutPaper"); }
    @Override public void setFontName(String typeface, ICallback callback) { record("setFontName", typeface); }
    @Override public void setFontSize(float fontsize, ICallback callback) { record("setFontSize", fontsize); }
    @Override public void printText(String text, ICallback callback) { record("printText", text); }
    @Override public void printQRCode(String data, int size, int level, ICallback callback) { record("printQRCode", data, size, level); }
    @Override public void sendLCDCommand(int flag) { record("sendLCDCommand", flag); }
    @Override public void sendLCDBitmap(Bitmap bitmap, ICallback callback) { record("sendLCDBitmap", bitmap); }
    @Override public void sendLCDString(String string, ICallback callback) { record("sendLCDString", string); }
    @Override public void sendLCDDoubleString(String top, String bottom, ICallback callback) { record("sendLCDDoubleString", top, bottom); }
}
