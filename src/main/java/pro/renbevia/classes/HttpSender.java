/*
 * An AsyncTask that POSTs a UTF-8 JSON string and returns the HTTP status code, or null when any
 * step throws. The connection is disconnected in finally.
 */
package pro.renbevia.classes;

import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the data (params[1]) to the URL (params[0]) in the background; nobody waits for the answer.
 */
public class HttpSender extends AsyncTask<String, Void, Integer> {

    Logger log = LoggerFactory.getLogger(HttpSender.class);

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // The method and setDoOutput must be set before getOutputStream opens the request
            // body.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the exchange and waits for the status; the response body
            // is never read.
            int code = connection.getResponseCode();
            log.debug("httpsender " + params[0] + ": " + code);
            return code;
        } catch (Exception e) {
            log.warn("httpsender " + params[0] + ": " + e);
            // Null marks a failure to send, kept distinct from a real error status such as 500.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
