/*
 * Stand-in for the Atol 10 fiscal driver (ru.obvonex.drivers10.fptr.Fptr): not served by any registry.
 * A plain register written from the app's calls, not the vendor's code. The settings must be a JSON
 * object, checked by open(). processJson() takes the task from PARAM_JSON_DATA, a JSON object with a
 * string "type", keeps it in JOURNAL and numbers it as the register's next document. A "sell" or
 * "sellReturn" task (the page's words) is a receipt of type 1 or 2 whose sum is the sum of its
 * payments[].sum; fnQueryData() with PARAM_FN_DATA_TYPE = FN_DATA_LAST_RECEIPT gives back the last
 * receipt's number, type, sum, fiscal sign (CRC-32 of number and task) and time. A failed call returns
 * -1 and sets errorCode(): 1 not open, 2 bad settings, 3 bad task, 4 no such data.
 */
package ru.obvonex.drivers10.fptr;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class Fptr implements IFptr {

    public static final int E_NOT_OPEN = 1, E_SETTINGS = 2, E_TASK = 3, E_NO_DATA = 4;

    /** Every task processed, oldest first. */
    public static final List<String> JOURNAL = Collections.synchronizedList(new ArrayList<String>());

    // The register's own state, shared by every driver instance.
    private static int documents;
    private static Map<Integer, Object> lastReceipt;

    private final Context context;
    private final Map<Integer, Object> in = new HashMap<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private String settings;
    private boolean opened;
    private int errorCode;
    private String errorDescription = "";

    public Fptr(Context context) {
        this.context = context;
    }

    @Override public int setSettings(String settings) { this.settings = settings; return ok(); }
    @Override public String getSettings() { return settings; }
    @Override public int close() { opened = false; return ok(); }
    @Override public void destroy() { opened = false; }
    @Override public int errorCode() { return errorCode; }
    @Override public String errorDescription() { return errorDescription; }
    @Override public void setParam(int id, String value) { in.put(id, value); }
    @Override public void setParam(int id, long value) { in.put(id, value); }

    @Override
    public int open() {
        try {
            new JSONObject(settings);
        } catch (Exception e) {
            return fail(E_SETTINGS, "Invalid settings");
        }
        opened = true;
        return ok();
    }

    @Override
    public int processJson() {
        if (!opened) return fail(E_NOT_OPEN, "The connection is not open");
        Object text = in.get(PARAM_JSON_DATA);
        JSONObject task;
        try {
            task = new JSONObject(String.valueOf(text));
            task.getString("type");
        } catch (Exception e) {
            return fail(E_TASK, "Invalid JSON task");
        }
        String type = task.optString("type");
        BigDecimal sum = BigDecimal.ZERO;
        JSONArray payments = task.optJSONArray("payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment != null) sum = sum.add(BigDecimal.valueOf(payment.optDouble("sum", 0)));
        }
        synchronized (Fptr.class) {
            JOURNAL.add(task.toString());
            int number = ++documents;
            if (type.equals("sell") || type.equals("sellReturn")) {
                CRC32 crc = new CRC32();
                crc.update((number + ":" + task).getBytes());
                Map<Integer, Object> receipt = new HashMap<>();
                receipt.put(PARAM_DOCUMENT_NUMBER, (long) number);
                receipt.put(PARAM_RECEIPT_TYPE, type.equals("sell") ? 1L : 2L);
                receipt.put(PARAM_RECEIPT_SUM, sum.doubleValue());
                receipt.put(PARAM_FISCAL_SIGN, Long.toString(crc.getValue()));
                receipt.put(PARAM_DATE_TIME, new Date());
                lastReceipt = receipt;
            }
        }
        return ok();
    }

    @Override
    public int fnQueryData() {
        if (!opened) return fail(E_NOT_OPEN, "The connection is not open");
        Object type = in.get(PARAM_FN_DATA_TYPE);
        synchronized (Fptr.class) {
            if (!(type instanceof Number) || ((Number) type).intValue() != FN_DATA_LAST_RECEIPT || lastReceipt == null) {
                return fail(E_NO_DATA, "No such data");
            }
            out.clear();
            out.putAll(lastReceipt);
        }
        return ok();
    }

    @Override
    public long getParamInt(int id) {
        Object value = out.get(id);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public double getParamDouble(int id) {
        Object value = out.get(id);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public String getParamString(int id) {
        Object value = out.get(id);
        return value == null ? "" : value.toString();
    }

    @Override
    public Date getParamDateTime(int id) {
        Object value = out.get(id);
        return value instanceof Date ? (Date) value : null;
    }

    private int ok() {
        errorCode = 0;
        errorDescription = "";
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return -1;
    }
}
