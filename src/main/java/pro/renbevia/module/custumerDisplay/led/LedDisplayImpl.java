/*
 * Operations an LED customer display driver offers: labelled values, JSON messages, an init
 * routine, start and stop.
 */
package pro.renbevia.module.custumerDisplay.led;

public interface LedDisplayImpl {

    void ledClear();

    void ledDisplayPrice(String data);
    void ledDisplayTotal(String data);
    void ledDisplayPayment(String data);
    void ledDisplayChange(String data);

    void ledPrintJson(String data);

    void ledInit();

    void start();

    void stop();
}
