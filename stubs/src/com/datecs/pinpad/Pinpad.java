/*
 * Stand-in for the Datecs pinpad SDK (com.datecs.pinpad): not served by any registry, and the
 * hardware is not here. It keeps the link's streams (a dropped link ends the device: later calls
 * throw, the PinpadListener hears of it), prints the commands it gets in debug mode, and plays the
 * EMV engine from what the app asks: emv2StartTransaction asks for a card and waits for one until the
 * timeout the app gave; a card handed in on the device side (presentCard) raises the online
 * authorisation request with that card's data; the app's online result decides the end
 * (C2 01 = host approved -> C1 0800 approved, else C1 0400 declined); a cancel or the timeout ends
 * it aborted (C1 FFFF, C4 failure reason 2 or 1). Listeners are called on the device's own thread.
 * No keys live here: "encrypted" tag reads return the plain TLVs and the PIN block is the plain
 * ISO 9564 format-0 block of the PIN given with the card.
 */
package com.datecs.pinpad;

import com.datecs.barcode.Barcode;
import com.datecs.tlv.BerTlv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Pinpad {

    public interface PinpadListener {
        void onPinpadRelease();
    }

    public interface BarcodeListener {
        void onBarcodeRead();
    }

    public interface Emv2Listener {
        void onUpdateUserInterface(int message, int finalAmount1, int finalAmount2);

        void onTransactionFinish(byte[] tlv);

        void onOnlineAuthorisationRequest(byte[] tlv);
    }

    // EMV user-interface message codes and results used by the engine
    private static final int MSG_APPROVED = 3, MSG_DECLINED = 7, MSG_ENTER_PIN = 9, MSG_PRESENT_CARD = 21,
            MSG_PROCESSING = 22, MSG_ONLINE = 27;
    private static final int RESULT_APPROVED = 0x0800, RESULT_DECLINED = 0x0400, RESULT_ABORTED = 0xFFFF;
    private static final int REASON_TIMEOUT = 0x0100, REASON_CANCELED = 0x0200;

    private static boolean debug;

    /** Device side: what getIdentification reports (set before connecting). */
    public static volatile DeviceInfo identity = new DeviceInfo("", "", "", "");

    private volatile boolean active = true;
    private final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pinpad");
        t.setDaemon(true);
        return t;
    });

    private PinpadListener pinpadListener;
    private BarcodeListener barcodeListener;
    private Emv2Listener emv2Listener;

    private boolean emvInitialized;
    private boolean inTransaction;
    private ScheduledFuture<?> timeout;
    private int timeoutSeconds;
    private final Map<Integer, byte[]> data = new LinkedHashMap<>();
    private String pin;
    private int ksnCounter;

    /** The link's streams; this stand-in only watches the input for the link's end. */
    public Pinpad(InputStream in, OutputStream out) {
        if (in != null) {
            Thread watch = new Thread(() -> {
                try {
                    while (in.read() >= 0) {
                        // nothing to read from this device; only the link's end matters
                    }
                } catch (IOException ignored) {
                }
                linkLost();
            }, "pinpad-link");
            watch.setDaemon(true);
            watch.start();
        }
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public void setPinpadListener(PinpadListener listener) {
        pinpadListener = listener;
    }

    public void setBarcodeListener(BarcodeListener listener) {
        barcodeListener = listener;
    }

    public void setEmv2Listener(Emv2Listener listener) {
        emv2Listener = listener;
    }

    public boolean isActive() throws IOException {
        return active;
    }

    public DeviceInfo getIdentification() throws IOException {
        record("getIdentification");
        return identity;
    }

    public void sysSetDate(Calendar calendar) throws IOException {
        record("sysSetDate " + calendar.getTime());
    }

    public void sysEnableEvents(int events) throws IOException {
        record("sysEnableEvents " + events);
    }

    public void sysBeep(int frequencyHz, int durationMs) throws IOException {
        record("sysBeep " + frequencyHz + " " + durationMs);
    }

    public Barcode barGetBarcodeData() throws IOException {
        record("barGetBarcodeData");
        throw new PinpadException("No barcode data");
    }

    public void uiKeyboardControl(boolean locked) throws IOException {
        record("uiKeyboardControl " + locked);
    }

    public void uiDrawString(String text) throws IOException {
        record("uiDrawString " + text);
    }

    public synchronized void emv2Initialize() throws IOException {
        record("emv2Initialize");
        emvInitialized = true;
    }

    public synchronized void emv2Deinitialise() throws IOException {
        record("emv2Deinitialise");
        emvInitialized = false;
        endTransaction();
    }

    public synchronized void emv2StartTransaction(int type, int flags, byte[] tlv, int timeoutSec) throws IOException {
        record("emv2StartTransaction " + type + " " + flags + " " + hex(tlv) + " " + timeoutSec);
        if (!emvInitialized) throw new PinpadException("Payment engine not initialised");
        if (inTransaction) throw new PinpadException("Transaction already running");
        data.clear();
        for (BerTlv t : BerTlv.createList(tlv)) data.put(t.getTag().toIntValue(), t.getValue());
        pin = null;
        inTransaction = true;
        timeoutSeconds = timeoutSec;
        armTimeout();
        uiMessage(MSG_PRESENT_CARD);
    }

    public synchronized void emv2CancelTransaction() throws IOException {
        record("emv2CancelTransaction");
        if (inTransaction) finish(RESULT_ABORTED, REASON_CANCELED);
    }

    public synchronized void emv2SetOnlineResult(byte[] tlv) throws IOException {
        record("emv2SetOnlineResult " + hex(tlv));
        if (!inTransaction) throw new PinpadException("No transaction running");
        BerTlv result = BerTlv.find(tlv, 0xC2);
        boolean approved = result != null && result.getValueInt() == 1;
        uiMessage(approved ? MSG_APPROVED : MSG_DECLINED);
        finish(approved ? RESULT_APPROVED : RESULT_DECLINED, -1);
    }

    /** Plain TLVs of the requested tags the engine holds (no keys here, see the header). */
    public synchronized byte[] emv2GetTagsEncrypted(int[] tags, int format, int keyType, int keyIndex, int packetId) throws IOException {
        record("emv2GetTagsEncrypted " + Arrays.toString(tags) + " " + format + " " + keyType + " " + keyIndex + " " + packetId);
        byte[] plain = tagsOf(tags);
        return plain != null ? plain : new byte[0];
    }

    /** TLVs of the requested tags the engine holds, or null when it holds none of them. */
    public synchronized byte[] emv2GetTagsPlain(int[] tags) throws IOException {
        record("emv2GetTagsPlain " + Arrays.toString(tags));
        return tagsOf(tags);
    }

    /** A 10-byte key serial number whose transaction counter (low 21 bits) moves on with each call. */
    public synchronized byte[] dukptGenerateKeyOnline(int keyIndex) throws IOException {
        record("dukptGenerateKeyOnline " + keyIndex);
        ksnCounter = (ksnCounter + 1) & 0x1FFFFF;
        byte[] ksn = new byte[10];
        ksn[7] = (byte) (ksnCounter >> 16);
        ksn[8] = (byte) (ksnCounter >> 8);
        ksn[9] = (byte) ksnCounter;
        return ksn;
    }

    /** The ISO 9564 format-0 block of the PIN given with the card and the card's PAN (tag 5A). */
    public synchronized byte[] uiVerifyPINOnline(int p1, int p2, byte[] p3, int p4, String prompt) throws IOException {
        record("uiVerifyPINOnline " + p1 + " " + p2 + " " + hex(p3) + " " + p4 + " " + prompt);
        uiMessage(MSG_ENTER_PIN);
        if (pin == null) throw new PinpadException("PIN entry cancelled");
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
        String pan = data.containsKey(0x5A) ? hex(data.get(0x5A)).replace("F", "") : "";
        String panDigits = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        panDigits = "000000000000" + panDigits;
        String panField = "0000" + panDigits.substring(panDigits.length() - 12);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
        }
        return block;
    }

    /** Ends the device: the link is closed by its owner. */
    public void close() {
        active = false;
        device.shutdownNow();
    }

    // ---- Device side (not the vendor's API): the card and the cardholder ----

    /**
     * A card is presented while a transaction waits: cardTlv holds the card's data and the engine's
     * outcome tags (C2 cardholder verification, C3 payment interface); pin is what the cardholder
     * will type, or null. Returns false when no transaction waits for a card.
     */
    public synchronized boolean presentCard(byte[] cardTlv, String pin) {
        if (!active || !inTransaction) return false;
        for (BerTlv t : BerTlv.createList(cardTlv)) data.put(t.getTag().toIntValue(), t.getValue());
        this.pin = pin;
        uiMessage(MSG_PROCESSING);
        uiMessage(MSG_ONLINE);
        armTimeout();
        final byte[] request = cardTlv.clone();
        device.execute(() -> {
            Emv2Listener l = emv2Listener;
            if (l != null) l.onOnlineAuthorisationRequest(request);
        });
        return true;
    }

    // ---- engine ----

    private void record(String command) throws IOException {
        if (!active) throw new IOException("Pinpad is not connected");
        if (debug) System.out.println("Pinpad: " + command);
    }

    private byte[] tagsOf(int[] tags) {
        List<BerTlv> list = new ArrayList<>();
        for (int tag : tags) {
            if (data.containsKey(tag)) list.add(new BerTlv(tag, data.get(tag)));
        }
        return list.isEmpty() ? null : BerTlv.listToByteArray(list);
    }

    private void armTimeout() {
        if (timeout != null) timeout.cancel(false);
        timeout = null;
        if (timeoutSeconds > 0) {
            timeout = device.schedule(() -> {
                synchronized (Pinpad.this) {
                    if (inTransaction) finish(RESULT_ABORTED, REASON_TIMEOUT);
                }
            }, timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    private void endTransaction() {
        inTransaction = false;
        if (timeout != null) timeout.cancel(false);
        timeout = null;
    }

    private void finish(int result, int failure) {
        endTransaction();
        List<BerTlv> list = new ArrayList<>();
        list.add(new BerTlv(0xC1, new byte[]{(byte) (result >> 8), (byte) result}));
        if (failure >= 0) list.add(new BerTlv(0xC4, new byte[]{(byte) (failure >> 8), (byte) failure}));
        final byte[] tlv = BerTlv.listToByteArray(list);
        device.execute(() -> {
            Emv2Listener l = emv2Listener;
            if (l != null) l.onTransactionFinish(tlv);
        });
    }

    private void uiMessage(int message) {
        device.execute(() -> {
            Emv2Listener l = emv2Listener;
            if (l != null) l.onUpdateUserInterface(message, 0, 0);
        });
    }

    private void linkLost() {
        if (!active) return;
        active = false;
        PinpadListener l = pinpadListener;
        if (l != null) l.onPinpadRelease();
        device.shutdownNow();
    }

    private static String hex(byte[] b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
