/*
 * Result of a JSON-based operation, filled through setters. Only the receipt has a getter, so it
 * is the one field that other classes can read back.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased;

public class ResultData {
    /**
     * merchIdx is a string here, unlike the byte in the bpos result, so text such as leading zeros
     * is kept exactly as given.
     */
    private String merchIdx;
    private String rrn;
    private String invoice;
    private int amount;
    private String merchantID;
    private String terminalID;
    private String cardNumber;
    private String authorizationCode;
    private String bankAcquirer;
    private String issuerName;
    /**
     * isSignature is a boxed Boolean that is null until setIsSignature is called. That setter
     * takes a primitive boolean, so it cannot set the field back to null.
     */
    private Boolean isSignature;
    private String receipt;

    public ResultData() {
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setMerchIdx(String merchIdx) {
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

    public void setIsSignature(boolean signature) {
        this.isSignature = signature;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getReceipt() {
        return this.receipt;
    }

}
