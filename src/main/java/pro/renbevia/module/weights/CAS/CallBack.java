/*
 * Turns a raw scale line into a JavaScript call that sets the weight in the web view.
 */
package pro.renbevia.module.weights.CAS;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.renbevia.classes.WebViewSender;

class CallBack implements SendWeight.Callback {

    static Logger log = LoggerFactory.getLogger(CallBack.class);

    @Override
    public void callingBack(SendData sendData) {

        // The decimal part is optional here, and a comma becomes a dot in an unquoted number.
        // Example: "-0,350 kg" is sent as app.main.weight.set(-0.350), while a line with no digits
        // sends nothing.
        Matcher matcher = Pattern.compile("[-]?[0-9]+([.,][0-9]+)?").matcher(sendData.getWeight());
        WebViewSender webViewSender = sendData.getWebViewSender();

        if (matcher.find()) {
            log.info(matcher.group());
            webViewSender.sendResult("app.main.weight.set(" + matcher.group().replace(',', '.') + ")");
        }
    }

}
