/*
 * Result of a terminal operation: amounts, identifiers, card and acquirer details, a receipt and a
 * signature flag. Every field is set through its own setter. Unlike the sumUp variant, nothing
 * copies from a RefundData in one call.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.verifone;

public class ResultData {
    private int amount;
    /**
     * Declared int here, while RefundData in this package holds merchIdx as a byte, so any copy
     * between them widens the value.
     */
    private int merchIdx;
    private String rrn;
    private String invoice;
    private String merchantID;
    private String terminalID;
    private String cardNumber;
    private String authorizationCode;
    private String bankAcquirer;
    private String issuerName;
    private String receipt;
    /**
     * Boxed Boolean, so it stays null until setIsSignature is called; the setter takes a primitive
     * and autoboxes it, so it can never store null back.
     */
    private Boolean isSignature;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setMerchIdx(int merchIdx) {
        this.merchIdx = merchIdx;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setBankAcquirer(String bankAcquirer) {
        this.bankAcquirer = bankAcquirer;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setIsSignature(boolean isSignature) {
        this.isSignature = isSignature;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    /**
     * The only accessor in the class.
     */
    public String getReceipt() {
        return receipt;
    }
}
