/*
 * Contract for a device payment adapter: handle JSON requests, then release resources.
 */
package pro.renbevia.module.banking;

public interface IBankingPayment {
    void processJson(String jsonData);
    void destroy();
}
