package pro.renbevia.model.requestDataObjects.httpSenderData;

/**
 * One request header of HttpSenderReceivedData.
 */
public class Header {
    public String name;
    public String value;
}
