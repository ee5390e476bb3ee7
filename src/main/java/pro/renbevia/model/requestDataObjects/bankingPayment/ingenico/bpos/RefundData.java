/*
 * Read-only bpos refund details: the class has no setters, so amount and merchIdx stay 0 and rrn
 * stays null unless they are filled from outside.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos;

public class RefundData {
    private int amount;
    private byte merchIdx;
    private String rrn;

    public int getAmount() {
        return this.amount;
    }

    public byte getMerchIdx() {
        return this.merchIdx;
    }

    public String getRrn() {
        return this.rrn;
    }
}
