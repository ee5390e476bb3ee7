/*
 * Stand-in for the Innovate register's service app (com.zensatec.spvva.appservk, bound through the
 * IKriptonLib AIDL of the first commit): not served by any registry. A plain register written from
 * the app's calls. Like an IKriptonLib.Stub it registers itself under the interface descriptor, so
 * asInterface hands the app this object; it answers the calls the app makes (the AIDL's parameter
 * names aside, as the app uses them) and any other call with error 0002 (no such command).
 * Every command sets the error register, read with ReadError() as four uppercase hex digits; reading
 * it or the last document number (ReadOutParsInd) leaves it as it is. It keeps the operators, the
 * articles programmed, the open document, the cash in the drawer and the document counter, and
 * prints every document to the journal. Codes: 0000 done, 0006 wrong password, 000B wrong document
 * state (none open, one already open, or not paid in full), 020A article or operator not found,
 * 080B not enough cash in the drawer, 0F0B bad quantity, 100B bad price.
 */
package com.zensatec.spvva.appservk;

import android.os.Binder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KriptonRegister extends Binder implements InvocationHandler {

    /** What the register printed, oldest first. */
    public final List<String> journal = Collections.synchronizedList(new ArrayList<String>());

    private String error = "0000", password = "";
    private final Map<Integer, String> operators = new HashMap<>(), articles = new HashMap<>();
    private BigDecimal cash = BigDecimal.ZERO, total, paid, paidCash;
    private int documents;
    /** The open document: "sale", "return", "cash" (service in/out), "text" or null. */
    private String document;

    public KriptonRegister() {
        attachInterface((IKriptonLib) Proxy.newProxyInstance(IKriptonLib.class.getClassLoader(),
                new Class<?>[]{IKriptonLib.class}, this), "com.zensatec.spvva.appservk.IKriptonLib");
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("asBinder")) return this;
        try {
            return getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
        } catch (NoSuchMethodException e) {
            error = "0002";
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.FALSE : type == String.class ? "" : type == byte.class ? (Object) (byte) 0 : 0;
        }
    }

    public String ReadError() { return error; }
    public String ReadOutParsInd(int index) { return String.valueOf(documents); }
    public boolean SetPassword(String password) { this.password = password; return done(); }
    public boolean SetIDDEV(String id) { return done(); }
    public boolean InitPort() { return done(); }
    public boolean ConnectToDevice(int speed) { return done(); }
    public boolean BeginSendData() { return done(); }
    public int SendCmd(int command, String data) { done(); return 0; }

    public boolean WriteOperator(int number, String password, String name) {
        if (!password.equals(this.password)) return fail("0006");
        operators.put(number, name);
        return done();
    }

    public boolean OpenFiscRec(int operator, int time, int kind) {
        if (!operators.containsKey(operator)) return fail("020A");
        if (document != null) return fail("000B");
        open(kind == 0 ? "sale" : "return");
        journal.add((kind == 0 ? "SALE" : "RETURN") + " operator " + operators.get(operator));
        return done();
    }

    public boolean AddArticleNew(int code, String name, int tax, int group, int type, String unit, String uktzed, String gtin) {
        articles.put(code, name);
        return done();
    }

    public boolean SellArticle(int code, String quantity, String price) {
        if (!receipt()) return fail("000B");
        if (!articles.containsKey(code)) return fail("020A");
        BigDecimal q = amount(quantity), p = amount(price);
        if (q == null || q.signum() <= 0) return fail("0F0B");
        if (p == null || p.signum() < 0) return fail("100B");
        BigDecimal sum = q.multiply(p).setScale(2, RoundingMode.HALF_UP);
        total = total.add(sum);
        journal.add(articles.get(code) + " " + q.toPlainString() + " x " + p.toPlainString() + " = " + sum);
        return done();
    }

    public boolean DiscAbsolutItem(String sum) {
        BigDecimal s = amount(sum);
        if (!receipt()) return fail("000B");
        if (s == null) return fail("100B");
        total = total.subtract(s);
        journal.add((s.signum() > 0 ? "DISCOUNT " : "ALLOWANCE ") + s.abs().toPlainString());
        return done();
    }

    public boolean PrintTotal(int mode) {
        if (!receipt()) return fail("000B");
        journal.add("TOTAL " + total);
        return done();
    }

    public boolean Payment(int form, String sum) { return pay(form, sum, null); }

    public boolean PaymentByCard(int form, String sum, String cardInfo) { return pay(form, sum, cardInfo); }

    private boolean pay(int form, String sum, String cardInfo) {
        BigDecimal s = amount(sum);
        if (!receipt()) return fail("000B");
        if (s == null || s.signum() <= 0) return fail("100B");
        boolean isCash = form == 0 && cardInfo == null;
        paid = paid.add(s);
        if (isCash) paidCash = paidCash.add(s);
        journal.add((isCash ? "CASH " : "CARD ") + s + (cardInfo == null ? "" : " RRN " + cardInfo));
        return done();
    }

    public boolean CloseReceipt(int mode) {
        if (document == null) return fail("000B");
        if ("cash".equals(document)) {
            cash = cash.add(total);
            journal.add((total.signum() < 0 ? "CASH OUT " : "CASH IN ") + total.abs());
        } else {
            if (paid.compareTo(total) < 0) return fail("000B");
            if ("return".equals(document) && paidCash.compareTo(cash) > 0) return fail("080B");
            BigDecimal change = paid.subtract(total).min(paidCash);
            cash = "sale".equals(document) ? cash.add(paidCash).subtract(change) : cash.subtract(paidCash);
            if (change.signum() > 0) journal.add("CHANGE " + change);
            journal.add("CHECK " + (documents + 1) + " TOTAL " + total);
        }
        documents++;
        document = null;
        return done();
    }

    public boolean OpenDrawer() {
        journal.add("DRAWER OPENED");
        return done();
    }

    /** A service cash in (a negative sum: out), closed by CloseReceipt. */
    public boolean ServiceInOut1(int operator, String sum) {
        BigDecimal s = amount(sum);
        if (document != null) return fail("000B");
        if (s == null || s.signum() == 0) return fail("100B");
        if (cash.add(s).signum() < 0) return fail("080B");
        open("cash");
        total = s;
        return done();
    }

    public boolean OpenNonFiscRec() {
        if (document != null && !"text".equals(document)) return fail("000B");
        document = "text";
        return done();
    }

    public boolean PrintText(String text) {
        if (document == null) return fail("000B");
        journal.add(text);
        return done();
    }

    public boolean CutReceipt() {
        if ("text".equals(document)) document = null;
        journal.add("CUT");
        return done();
    }

    /** 0: Z report (closes the shift), 1: X report. */
    public boolean PrintDayReport(int type) {
        if (document != null) return fail("000B");
        journal.add((type == 0 ? "Z REPORT" : "X REPORT") + " documents " + documents + " cash " + cash);
        return done();
    }

    private boolean receipt() {
        return "sale".equals(document) || "return".equals(document);
    }

    private void open(String kind) {
        document = kind;
        total = paid = paidCash = BigDecimal.ZERO;
    }

    /** The register's number form: digits with a dot, the leading zero optional (".50"). */
    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean done() {
        error = "0000";
        return true;
    }

    private boolean fail(String code) {
        error = code;
        return false;
    }
}
