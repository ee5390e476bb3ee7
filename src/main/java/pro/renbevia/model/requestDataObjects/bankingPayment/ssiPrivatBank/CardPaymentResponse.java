/*
 * Response to an SSI card payment: a numeric status, an error text, and the rrn, merchant index
 * and amount, each with a getter and a setter.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank;

public class CardPaymentResponse {

    private int status;
    /**
     * The error is free text rather than a code, and it stays null until setError is called.
     */
    private String error;
    private String rrn;
    private int merchIdx;
    private double amount;

    public CardPaymentResponse() {
    }

    /**
     * Stores the enum's number, so getStatus is 0 for done and 1 for error. A new response already
     * reads 0.
     */
    public void setStatus(Status status) {
        this.status = status.value;
    }

    public int getStatus() {
        return this.status;
    }

    public String getError() {
        return this.error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getRrn() {
        return this.rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public int getMerchIdx() {
        return this.merchIdx;
    }

    public void setMerchIdx(int merchIdx) {
        this.merchIdx = merchIdx;
    }

    public double getAmount() {
        return this.amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public enum Status {
        STATUS_DONE(0), STATUS_ERROR(1);

        public final int value;

        Status(int value) {
            this.value = value;
        }
    }
}
