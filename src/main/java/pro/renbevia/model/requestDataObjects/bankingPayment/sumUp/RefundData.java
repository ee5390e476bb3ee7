/*
 * Read-only refund details: an int amount, a byte merchIdx and an rrn string, with no setters.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.sumUp;

public class RefundData {
    private int amount;
    private byte merchIdx;
    private String rrn;

    public int getAmount() {
        return amount;
    }

    public byte getMerchIdx() {
        return merchIdx;
    }

    public String getRrn() {
        return rrn;
    }
}
