/*
 * Carries a raw weight line together with the WebViewSender it is reported to, passed from
 * SendWeight to its registered Callback.
 */
package pro.renbevia.module.weights.CAS;

import pro.renbevia.classes.WebViewSender;

class SendData {

    public SendData(WebViewSender webViewSender, String weight) {
        this.webViewSender = webViewSender;
        this.weight = weight;
    }

    public WebViewSender getWebViewSender() {
        return webViewSender;
    }

    public void setWebViewSender(WebViewSender webViewSender) {
        this.webViewSender = webViewSender;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    private WebViewSender webViewSender;
    private String weight;
}
