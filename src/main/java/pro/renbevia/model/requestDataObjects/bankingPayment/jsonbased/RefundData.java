/*
 * JSON-based refund details. The fields are public and also have getters, so they can be assigned
 * directly, and merchIdx is text here, not a number.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased;

public class RefundData {
    public int amount;
    public String merchIdx;
    public String rrn;

    public RefundData() {
    }

    public int getAmount() {
        return this.amount;
    }

    public String getMerchIdx() {
        return this.merchIdx;
    }

    public String getRrn() {
        return this.rrn;
    }
}
