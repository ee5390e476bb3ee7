/*
 * Request carrying one command string; the four public constants are the string values the class
 * names for it.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.sumUp;

public class SumUp {
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String CARD_PAYMENT = "cardPayment";
    public static final String PAYMENT_SETTINGS = "paymentSettings";
    public String command;
}
