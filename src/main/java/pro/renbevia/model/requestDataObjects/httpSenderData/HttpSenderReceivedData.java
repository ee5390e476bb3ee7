/*
 * HTTP request to forward: a URL, method name, body string and a header array.
 */
package pro.renbevia.model.requestDataObjects.httpSenderData;

public class HttpSenderReceivedData {
    public String url;
    public String requestMethod;
    public String data;
    public Header[] headers;
}
