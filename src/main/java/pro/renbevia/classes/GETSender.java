package pro.renbevia.classes;

import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL (params[0]) with the saved cookie (params[1]) and gives the body, or null when the
 * request failed.
 */
public class GETSender extends AsyncTask<String, Void, String> {

    /** The setting that points the widgets' statistics hosts elsewhere, e.g. http://127.0.0.1:8080/. */
    public static final String SERVER_PROPERTY = "widgets.server";

    Logger log = LoggerFactory.getLogger(GETSender.class);

    /** The URL as the code names it or, when the widgets.server setting is given, its path and query on that server. */
    public static String server(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : url.replaceFirst("^https://[^/]+/", server);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server(params[0])).openConnection();
            if (params.length > 1 && params[1] != null) {
                connection.setRequestProperty("Cookie", params[1]);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            log.warn("GET " + params[0] + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
