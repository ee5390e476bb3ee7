/*
 * Result object that Atol10 fills and serializes for the web page: status "done" with receipt
 * data, or "error" with the driver's code and text.
 */
package pro.renbevia.module.fiscal.atol.atol10;

import java.util.Date;

public class Atol {

    public Atol(String status) {
        this.status = status;
    }

    private String status; // напр. "done"
    public int errorCode;
    public String errorDescription;
    public long documentNumber;
    public long receiptType;
    public double receiptSum;
    public String fiscalSign;
    public Date dateTime;
}
