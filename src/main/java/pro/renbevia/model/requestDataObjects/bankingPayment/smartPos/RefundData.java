/*
 * Mutable holder for the transaction number that the SmartPos settings carry as their refund data.
 * The number is null until set.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.smartPos;

public class RefundData {
    private String trxNumber;

    public RefundData() {
    }

    public String getTrxNumber() {
        return this.trxNumber;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }
}
