/*
 * Holds one print job: the WebView, the raw JSON and the Request parsed from it by Gson in either
 * constructor. The bitmap, its byte form and a base64 string start as null and are filled in later
 * through setters. The Activity constructor sets both activity and context, while the Context
 * constructor leaves activity null, so getActivity() returns null for jobs built that way.
 */
package pro.renbevia.module.escpos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.google.gson.Gson;

import pro.renbevia.model.requestDataObjects.printer.Request;

/**
 * объект запроса на печать json, преобразованный
 */
public class PrintData {
    private WebView webView;
    private Bitmap bitmap;
    private byte[] bBitmap;
    private String base64;
    private String json;
    private Context context;
    private Request request;
    private Activity activity;
    Gson gson = new Gson();

    public PrintData(WebView webView, String json, Activity activity) {
        this.webView = webView;
        this.json = json;
        this.activity = activity;
        this.context=activity;
        // Parsing happens once at construction; malformed JSON makes Gson throw, so no PrintData
        // is created.
        this.request = gson.fromJson(json, Request.class);
    }

    public PrintData(WebView webView, String json, Context context) {
        this.webView = webView;
        this.json = json;
        this.context = context;
        // activity is not assigned in this constructor and stays null.
        this.request = gson.fromJson(json, Request.class);
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public WebView getWebView() {
        return webView;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    public byte[] getbBitmap() {
        return bBitmap;
    }
    public void setbBitmap(byte[] bBitmap) {
        this.bBitmap = bBitmap;
    }
    public String getBase64() {
        return base64;
    }
    public void setBase64(String base64) {
        this.base64 = base64;
    }
    public String getJson() {
        return json;
    }
    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public Request getRequest() {
        return request;
    }
}
