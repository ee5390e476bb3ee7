/*
 * Response to a smart POS card payment: a numeric status that is set through the Status enum, an
 * error code, and the transaction number.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.smartPos;

public class CardPaymentResponse {
    private int status;
    private int errorCode;
    private String trxNumber;

    public CardPaymentResponse() {
    }

    /**
     * Keeps only the enum's number, so getStatus gives 0 for done and 1 for error. An unset status
     * also reads 0.
     */
    public void setStatus(Status status) {
        this.status = status.value;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return this.status;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getTrxNumber() {
        return this.trxNumber;
    }

    public enum Status {
        STATUS_DONE(0), STATUS_ERROR(1);

        public final int value;

        Status(int value) {
            this.value = value;
        }
    }
}
