/*
 * Mutable holder of one card transaction, filled field by field through setters; it has no logic,
 * and its fields default to null for objects and 0 for the two codes.
 */
package ua.tallerex.dio.minipos.models;

/**
 * One card transaction: what the pinpad read (hex strings as sent to the server), the pinpad's
 * result code (tag C1, 2048 = approved) and error code, and the server's answer.
 */
public class Transaction {

    /**
     * Boxed, so an amount that was never set stays null, and unboxing it throws.
     */
    private Double amount;
    private String purpose;
    /**
     * sn through pos_entry_mode, plus purpose, match by name the form fields of the transaction
     * call; amount has no field there.
     */
    private String sn;
    private String track2;
    private String amount_encrypted;
    private String emv_data;
    /**
     * Key serial number that goes with the pinblock in DUKPT.
     */
    private String dukpt_ksn;
    private String pinblock;
    private String pos_entry_mode;
    /**
     * The server's answer, null until one is stored.
     */
    private TransactionData transactionData;
    /**
     * Stays 0 when nothing is set, which is not the approved code.
     */
    private int transactionResult;
    /**
     * Error code from the pinpad, 0 when never set.
     */
    private int mpos_error_code;

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getAmount_encrypted() {
        return amount_encrypted;
    }

    public void setAmount_encrypted(String amount_encrypted) {
        this.amount_encrypted = amount_encrypted;
    }

    public String getEmv_data() {
        return emv_data;
    }

    public void setEmv_data(String emv_data) {
        this.emv_data = emv_data;
    }

    public String getDukpt_ksn() {
        return dukpt_ksn;
    }

    public void setDukpt_ksn(String dukpt_ksn) {
        this.dukpt_ksn = dukpt_ksn;
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }

    public String getPos_entry_mode() {
        return pos_entry_mode;
    }

    public void setPos_entry_mode(String pos_entry_mode) {
        this.pos_entry_mode = pos_entry_mode;
    }

    public TransactionData getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    public int getTransactionResult() {
        return transactionResult;
    }

    public void setTransactionResult(int transactionResult) {
        this.transactionResult = transactionResult;
    }

    public int getMpos_error_code() {
        return mpos_error_code;
    }

    public void setMpos_error_code(int mpos_error_code) {
        this.mpos_error_code = mpos_error_code;
    }
}
