package ua.tallerex.dio.minipos.models;

/**
 * Answer of the transaction and reverse calls. result is "ok" when the server accepted the
 * operation; id names the transaction for a later reverse; receipt is the receipt text (HTML).
 */
public class TransactionData {

    public String result;
    public String id;
    public String receipt;
    public String user_message;
    public String date;

    public String getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result != null && result.equalsIgnoreCase("ok");
    }

    public String getId() {
        return id;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getUser_message() {
        return user_message;
    }

    public void setUser_message(String user_message) {
        this.user_message = user_message;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
