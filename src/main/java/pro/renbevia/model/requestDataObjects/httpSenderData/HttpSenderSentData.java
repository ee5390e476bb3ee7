package pro.renbevia.model.requestDataObjects.httpSenderData;

/**
 * What httpsender2 returns to the page: the response's status and body, or the error when the
 * request failed (responseCode then stays 0).
 */
public class HttpSenderSentData {
    public int responseCode;
    public String data;
    public String error;
}
