/*
 * Stand-in for the Atol 9 fiscal printer driver (com.obvonex.drivers.fptr.Fptr): not served by any
 * registry. A plain register written from the app's calls, not the vendor's code. It keeps the shift and
 * the open check (they belong to the device, so they outlive a driver instance), writes every finished
 * document and drawer opening to JOURNAL, and answers an operation out of sequence with a negative code:
 * -1 not enabled, -6 bad parameter, -16 not possible in this mode, -3800 a check is already open,
 * -3801 no check is open, -3821 the shift is already open, -3822 the shift is older than 24 hours,
 * -3835 the payments do not cover the check. CloseCheck with no check open only ends the printout.
 */
package com.obvonex.drivers.fptr;

import android.content.Context;

import com.obvonex.drivers.usb.DeviceSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

public class Fptr implements IFptr {

    public static final int E_NOT_ENABLED = -1, E_BAD_PARAM = -6, E_MODE = -16, E_CHECK_OPEN = -3800,
            E_CHECK_CLOSED = -3801, E_SHIFT_OPEN = -3821, E_SHIFT_EXPIRED = -3822, E_PAYMENT = -3835;
    static final long SHIFT_LENGTH = 24L * 60 * 60 * 1000;

    /** What the register printed or did, oldest first. */
    public static final List<String> JOURNAL = Collections.synchronizedList(new ArrayList<String>());

    // The register's own state, one command at a time.
    private static final Object DEVICE = new Object();
    private static int mode;
    private static long shiftOpenedAt = -1;
    private static StringBuilder check;
    private static BigDecimal checkTotal, checkPaid;

    private final Map<String, Object> props = new HashMap<>();
    private Context context;
    private String settings;
    private boolean enabled;
    private int resultCode;
    private String resultDescription = "", badParam;

    @Override public void create(Context context) { this.context = context; }
    @Override public void destroy() { enabled = false; }

    @Override
    public int put_DeviceSettings(String xml) {
        // The settings are only checked to parse as a settings document, and none of their values,
        // such as the model or port, is read afterwards; the real driver uses them to reach the
        // register.
        if (xml == null || !new DeviceSettings().fromXML(xml)) return bad("DeviceSettings");
        settings = xml;
        return ok();
    }

    @Override
    public int put_DeviceEnabled(boolean enabled) {
        // Enabling here only checks that settings were accepted and never opens a connection, so
        // it succeeds with no register attached; the real driver connects to the device the
        // settings name when enabled and reports an error when it cannot reach it.
        if (enabled && settings == null) return fail(E_NOT_ENABLED, "No device settings");
        this.enabled = enabled;
        return ok();
    }

    @Override public int GetStatus() { return exec(this::ok); }
    @Override public int get_ResultCode() { return resultCode; }
    @Override public String get_ResultDescription() { return resultDescription; }
    @Override public String get_BadParamDescription() { return badParam; }

    @Override public int put_Mode(int mode) { return put("Mode", mode); }
    @Override public int put_CheckType(int type) { return put("CheckType", type); }
    @Override public int put_OperationType(int type) { return put("OperationType", type); }
    @Override public int put_FiscalPropertyNumber(int number) { return put("FiscalPropertyNumber", number); }
    @Override public int put_FiscalPropertyValue(String value) { return put("FiscalPropertyValue", value); }
    @Override public int put_FiscalPropertyType(int type) { return put("FiscalPropertyType", type); }
    @Override public int put_TaxNumber(int tax) { return put("TaxNumber", tax); }
    @Override public int put_PositionSum(double sum) { return put("PositionSum", sum); }
    @Override public int put_Quantity(double quantity) { return put("Quantity", quantity); }
    @Override public int put_Price(double price) { return put("Price", price); }
    @Override public int put_TextWrap(int wrap) { return put("TextWrap", wrap); }
    @Override public int put_Name(String name) { return put("Name", name); }
    @Override public int put_PositionType(int type) { return put("PositionType", type); }
    @Override public int put_PositionPaymentType(int type) { return put("PositionPaymentType", type); }
    @Override public int put_Summ(double summ) { return put("Summ", summ); }
    @Override public int put_TypeClose(int type) { return put("TypeClose", type); }
    @Override public int put_DiscountType(int type) { return put("DiscountType", type); }
    @Override public int put_Destination(int destination) { return put("Destination", destination); }
    @Override public int put_ReportType(int type) { return put("ReportType", type); }
    @Override public int put_Caption(String caption) { return put("Caption", caption); }
    @Override public int put_Alignment(int alignment) { return put("Alignment", alignment); }
    @Override public int put_BarcodeType(int type) { return put("BarcodeType", type); }
    @Override public int put_Barcode(String barcode) { return put("Barcode", barcode); }
    @Override public int put_Height(int height) { return put("Height", height); }
    @Override public int put_BarcodePrintType(int type) { return put("BarcodePrintType", type); }
    @Override public int put_PrintBarcodeText(boolean print) { return put("PrintBarcodeText", print); }
    @Override public int put_BarcodeControlCode(boolean controlCode) { return put("BarcodeControlCode", controlCode); }
    @Override public int put_Scale(double scale) { return put("Scale", scale); }
    @Override public int put_BarcodeCorrection(int correction) { return put("BarcodeCorrection", correction); }
    @Override public int put_BarcodeColumns(int columns) { return put("BarcodeColumns", columns); }
    @Override public int put_BarcodeRows(int rows) { return put("BarcodeRows", rows); }
    @Override public int put_BarcodeProportions(int proportions) { return put("BarcodeProportions", proportions); }
    @Override public int put_BarcodeUseProportions(boolean use) { return put("BarcodeUseProportions", use); }
    @Override public int put_BarcodePackingMode(int mode) { return put("BarcodePackingMode", mode); }
    @Override public int put_BarcodePixelProportions(int proportions) { return put("BarcodePixelProportions", proportions); }

    @Override
    public int SetMode() {
        return exec(() -> {
            int m = (int) num("Mode");
            if (m < 1 || m > 3) return bad("Mode");
            if (check != null) return fail(E_MODE, "A check is open");
            mode = m;
            return ok();
        });
    }

    @Override
    public int OpenCheck() {
        return exec(() -> {
            int type = (int) num("CheckType");
            if (mode != 1) return fail(E_MODE, "Not possible in this mode");
            if (type < 1 || type > 2) return bad("CheckType");
            if (check != null) return fail(E_CHECK_OPEN, "A check is already open");
            if (shiftOpenedAt >= 0 && System.currentTimeMillis() - shiftOpenedAt > SHIFT_LENGTH) {
                return fail(E_SHIFT_EXPIRED, "The shift is longer than 24 hours");
            }
            if (shiftOpenedAt < 0) shiftOpenedAt = System.currentTimeMillis();
            check = new StringBuilder(type == 1 ? "SALE\n" : "RETURN\n");
            checkTotal = BigDecimal.ZERO;
            checkPaid = BigDecimal.ZERO;
            return ok();
        });
    }

    @Override
    public int CancelCheck() {
        return exec(() -> {
            if (check == null) return fail(E_CHECK_CLOSED, "No check is open");
            JOURNAL.add(check.append("CANCELLED").toString());
            check = null;
            return ok();
        });
    }

    @Override
    public int CloseCheck() {
        return exec(() -> {
            if (check == null) return ok();
            if (checkPaid.compareTo(checkTotal) < 0) return fail(E_PAYMENT, "The payments do not cover the check");
            check.append("TOTAL ").append(money(checkTotal));
            if (checkPaid.compareTo(checkTotal) > 0) check.append("\nCHANGE ").append(money(checkPaid.subtract(checkTotal)));
            JOURNAL.add(check.toString());
            check = null;
            return ok();
        });
    }

    @Override
    public int WriteFiscalProperty() {
        return exec(() -> {
            if (check == null) return fail(E_CHECK_CLOSED, "No check is open");
            check.append("TAG ").append((int) num("FiscalPropertyNumber")).append(' ')
                    .append(props.get("FiscalPropertyValue")).append('\n');
            return ok();
        });
    }

    @Override
    public int Registration() {
        return exec(() -> {
            if (check == null) return fail(E_CHECK_CLOSED, "No check is open");
            double quantity = num("Quantity"), price = num("Price");
            if (quantity <= 0) return bad("Quantity");
            if (price < 0) return bad("Price");
            if (props.get("Name") == null) return bad("Name");
            BigDecimal sum = BigDecimal.valueOf(props.containsKey("PositionSum") ? num("PositionSum") : price * quantity);
            check.append(props.get("Name")).append(' ').append(BigDecimal.valueOf(quantity).stripTrailingZeros().toPlainString())
                    .append(" x ").append(money(BigDecimal.valueOf(price))).append(" = ").append(money(sum))
                    .append(" TAX").append((int) num("TaxNumber")).append('\n');
            checkTotal = checkTotal.add(sum);
            return ok();
        });
    }

    @Override
    public int Payment() {
        return exec(() -> {
            if (check == null) return fail(E_CHECK_CLOSED, "No check is open");
            if (num("Summ") <= 0) return bad("Summ");
            BigDecimal sum = BigDecimal.valueOf(num("Summ"));
            checkPaid = checkPaid.add(sum);
            check.append("PAYMENT ").append((int) num("TypeClose")).append(' ').append(money(sum)).append('\n');
            return ok();
        });
    }

    @Override public int Discount() { return adjust(-1, "DISCOUNT "); }
    @Override public int Charge() { return adjust(1, "CHARGE "); }

    private int adjust(int sign, String label) {
        return exec(() -> {
            if (check == null) return fail(E_CHECK_CLOSED, "No check is open");
            if (num("Summ") <= 0) return bad("Summ");
            BigDecimal sum = BigDecimal.valueOf(num("Summ"));
            checkTotal = sign < 0 ? checkTotal.subtract(sum) : checkTotal.add(sum);
            check.append(label).append(money(sum)).append('\n');
            return ok();
        });
    }

    @Override
    public int Report() {
        return exec(() -> {
            int type = (int) num("ReportType");
            if (type != 1 && type != 2) return bad("ReportType");
            if (check != null) return fail(E_CHECK_OPEN, "A check is open");
            if (mode != (type == 1 ? 3 : 2)) return fail(E_MODE, "Not possible in this mode");
            JOURNAL.add(type == 1 ? "Z REPORT" : "X REPORT");
            if (type == 1) shiftOpenedAt = -1;
            return ok();
        });
    }

    @Override public int PrintFooter() { return exec(() -> print("FOOTER")); }

    @Override
    public int PrintString() {
        return exec(() -> props.get("Caption") == null ? bad("Caption") : print((String) props.get("Caption")));
    }

    @Override
    public int PrintBarcode() {
        return exec(() -> {
            Object barcode = props.get("Barcode");
            if (barcode == null || barcode.toString().isEmpty()) return bad("Barcode");
            return print("BARCODE " + (int) num("BarcodeType") + " " + barcode);
        });
    }

    @Override public int CashIncome() { return cash("CASH IN "); }
    @Override public int CashOutcome() { return cash("CASH OUT "); }

    private int cash(String label) {
        return exec(() -> {
            if (mode != 1) return fail(E_MODE, "Not possible in this mode");
            if (check != null) return fail(E_CHECK_OPEN, "A check is open");
            if (num("Summ") <= 0) return bad("Summ");
            JOURNAL.add(label + money(BigDecimal.valueOf(num("Summ"))));
            return ok();
        });
    }

    @Override
    public int OpenSession() {
        return exec(() -> {
            if (mode != 1) return fail(E_MODE, "Not possible in this mode");
            if (shiftOpenedAt >= 0) return fail(E_SHIFT_OPEN, "The shift is already open");
            shiftOpenedAt = System.currentTimeMillis();
            JOURNAL.add("SHIFT OPENED");
            return ok();
        });
    }

    @Override public int OpenDrawer() { return exec(() -> { JOURNAL.add("DRAWER OPENED"); return ok(); }); }

    private int exec(IntSupplier command) {
        synchronized (DEVICE) {
            return enabled ? command.getAsInt() : fail(E_NOT_ENABLED, "The device is not enabled");
        }
    }

    /** Text goes into the open check, or out as its own line when none is open. */
    private int print(String line) {
        if (check != null) check.append(line).append('\n');
        else JOURNAL.add(line);
        return ok();
    }

    private int put(String name, Object value) {
        props.put(name, value);
        return ok();
    }

    private double num(String name) {
        Object value = props.get(name);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private int ok() {
        resultCode = 0;
        resultDescription = "OK";
        badParam = null;
        return 0;
    }

    private int bad(String param) {
        badParam = param;
        return fail(E_BAD_PARAM, "Invalid parameter");
    }

    private int fail(int code, String description) {
        resultCode = code;
        resultDescription = description;
        return code;
    }
}
