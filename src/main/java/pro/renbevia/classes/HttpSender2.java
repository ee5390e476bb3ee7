/*
 * Runs an HTTP request built from HttpSenderReceivedData and blocks the calling thread until the
 * response body is read. The method, headers and body are applied only when given. The status and
 * any body go into HttpSenderSentData. An exception fills error instead and leaves the fields
 * already set as they were.
 */
package pro.renbevia.classes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pro.renbevia.model.requestDataObjects.httpSenderData.Header;
import pro.renbevia.model.requestDataObjects.httpSenderData.HttpSenderReceivedData;
import pro.renbevia.model.requestDataObjects.httpSenderData.HttpSenderSentData;

/**
 * Makes the request the page describes and waits for it: the status and body come back, or the
 * error when no answer came.
 */
public class HttpSender2 {

    Logger log = LoggerFactory.getLogger(HttpSender2.class);

    public HttpSenderSentData send(HttpSenderReceivedData receivedData) {
        HttpSenderSentData sentData = new HttpSenderSentData();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(receivedData.url).openConnection();
            // Without a method, HttpURLConnection keeps its default GET.
            if (receivedData.requestMethod != null) {
                connection.setRequestMethod(receivedData.requestMethod);
            }
            if (receivedData.headers != null) {
                for (Header header : receivedData.headers) {
                    connection.setRequestProperty(header.name, header.value);
                }
            }
            // The body is skipped for GET, because opening an output stream would turn the request
            // into a POST.
            if (receivedData.data != null && !"GET".equals(connection.getRequestMethod())) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(receivedData.data.getBytes(StandardCharsets.UTF_8));
                }
            }
            sentData.responseCode = connection.getResponseCode();
            // Statuses of 400 and above give their body through getErrorStream, since
            // getInputStream throws for them; a 404 page thus still comes back as data.
            InputStream is = sentData.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream may return null when there is no body, leaving data null.
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    sentData.data = body.toString("UTF-8");
                }
            }
        } catch (Exception e) {
            log.warn("httpsender2 " + receivedData.url + ": " + e);
            // A failure after getResponseCode keeps the stored status, so responseCode can be
            // nonzero alongside error.
            sentData.error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sentData;
    }
}
