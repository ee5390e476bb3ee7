/*
 * The contract every customer-display driver implements: start and stop, plus plain, two-line and
 * JSON output.
 */
package pro.renbevia.module.custumerDisplay.lcd;

public interface LcdDisplayImpl {
    void start();
    void stop();
    void sendJson(String dataOut);
    void send(String line1, String line2);
    void send(String dataOut);

}
