/*
 * Host action ["@dralero"]: the terminal's smart-POS service (package com.dralero.smartposservice) is
 * installed on this device. Binding to it (action com.dralero.smartpos.service.MANAGER_SERVICE) gets
 * a device manager whose device 8195 is this printer: it records every call as one line in calls
 * (a picture as its size, each text line as text/size/alignment), shows it, and tells the app's
 * listener the job is printed.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.smartpos.aidl.printer.AidlPrinter;
import com.dralero.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.dralero.smartpos.aidl.printer.PrintDataObject;
import com.dralero.smartpos.aidl.sys.AidlDeviceManager;
import com.google.gson.JsonArray;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Dralero extends AidlPrinter.Stub {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Page page;

    private Dralero(Page page) {
        this.page = page;
    }

    public static void run(Page page, JsonArray args) {
        calls.clear();
        Dralero printer = new Dralero(page);
        String pkg = "com.dralero.smartposservice";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dralero.smartpos.service.MANAGER_SERVICE").setPackage(pkg),
                new ComponentName(pkg, pkg + ".ManagerService"), new AidlDeviceManager.Stub() {
                    @Override
                    public IBinder getDevice(int devType) {
                        return devType == 8195 ? printer : null;
                    }
                });
    }

    private void record(String call) {
        calls.add(call);
        page.print("smart-POS printer: " + call);
    }

    @Override
    public void initPrinter() {
        record("initPrinter()");
    }

    @Override
    public void printBmpFast(Bitmap bitmap, int mode, AidlPrinterStateChangeListener listener) throws RemoteException {
        record("printBmpFast(" + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + mode + ")");
        listener.onPrintFinish();
    }

    @Override
    public void printText(List<PrintDataObject> texts, AidlPrinterStateChangeListener listener) throws RemoteException {
        StringBuilder sb = new StringBuilder("printText(");
        for (PrintDataObject t : texts) {
            sb.append(sb.length() > 10 ? ", " : "").append('"').append(t.text).append("\" ").append(t.fontSize)
                    .append(t.bold ? " bold " : " ").append(t.align);
        }
        record(sb.append(')').toString());
        listener.onPrintFinish();
    }
}
