/*
 * Reads weight lines from a serial input stream in the background and hands each one, wrapped in
 * SendData, to the registered Callback. The task takes five arguments by position: input stream,
 * output stream, WebViewSender, mode and run flag. Mode 1 sends request bytes 5 and 17 and reads
 * one line, and mode 0 reads lines until the flag is cleared. registerCallBack() must come before
 * execution because the callback is used without a check.
 */
package pro.renbevia.module.weights.CAS;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;

class SendWeight extends AsyncTask<Object, Void, Void> {

    static Logger log = LoggerFactory.getLogger(SendWeight.class);

    public static interface Callback {
        void callingBack(SendData sdata);
    }

    private WebViewSender webViewSender;

    private Callback callback;

    public void registerCallBack(Callback callBackFunction) {
        this.callback = callBackFunction;
    }

    @Override
    protected Void doInBackground(Object... objects) {
        InputStream inputStream = (InputStream) objects[0];
        OutputStream out = (OutputStream) objects[1];

        webViewSender = (WebViewSender) objects[2];

        // The mode must be passed as an Integer; any other type throws ClassCastException, which
        // the catch below turns into a printed trace and an ended task.
        int type = (int) objects[3];

        AtomicBoolean run = (AtomicBoolean) objects[4];

        try {
            if (type == 1) {
                out.write(new byte[]{5, 17});
                BufferedReader is = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer sb = new StringBuffer();
                // Collects at most 13 characters (indexes 0 to 12) and stops earlier at end of
                // stream, '\n' or '\r'.
                for (int i = 0; ; ++i) {
                    int ch = i > 12 ? -1 : is.read();
                    if (ch == -1 || ch == '\n' || ch == '\r' || i > 12)
                        break;
                    sb.append((char) ch);
                }
                String answer = sb.toString();
                log.info(answer);
                callback.callingBack(new SendData(webViewSender, answer));
            } else if (type == 0) {
                BufferedReader is = new BufferedReader(new InputStreamReader(inputStream));
                // The flag is checked only between lines, so after it is cleared the loop ends
                // once the current read returns.
                while (run.get()) {
                    StringBuffer sb = new StringBuffer();
                    // Example: "  1.250kg\r\n" yields "  1.250kg", and the '\n' is then read as an
                    // empty line, for which CallBack finds no number.
                    for (int i = 0; ; ++i) {
                        int ch = i > 12 ? -1 : is.read();
                        if (ch == -1 || ch == '\n' || ch == '\r' || i > 12)
                            break;
                        sb.append((char) ch);
                    }
                    String answer = sb.toString();
                    log.info(answer);
                    callback.callingBack(new SendData(webViewSender, answer));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
