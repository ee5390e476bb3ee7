/*
 * Response to an APOS card payment: a numeric status that is set through the Status enum, an error
 * code, and result data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS;

public class CardPaymentResponse {
    private int status;
    private int errorCode;
    private ResultData resultData;

    public CardPaymentResponse() {
    }

    /**
     * Stores the enum's number rather than the enum, so getStatus returns 0 for done and 1 for
     * error. A response whose status was never set also reads 0, the same as done.
     */
    public void setStatus(Status status) {
        this.status = status.value;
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

    public ResultData getResultData() {
        return resultData;
    }

    public void setResultData(ResultData resultData) {
        this.resultData = resultData;
    }

    public enum Status {
        STATUS_DONE(0), STATUS_ERROR(1);

        public final int value;

        Status(int value) {
            this.value = value;
        }
    }
}
