package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight;

/**
 * Result of a bposlight purchase, sent to the page as JSON. The terminal's answer fills the
 * identifiers; invoice and amount come from the confirmation and the request.
 */
public class ResultData {
    private String rrn;
    private String invoice;
    private int amount;
    private String merchantID;
    private String terminalID;
    private String cardNumber;
    private String authorizationCode;
    /**
     * Stays null until setIsSignature is called.
     */
    private Boolean isSignature;

    public ResultData() {
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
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

    public void setIsSignature(boolean signature) {
        this.isSignature = signature;
    }
}
