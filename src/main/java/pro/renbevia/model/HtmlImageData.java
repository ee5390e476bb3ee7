package pro.renbevia.model;

import android.graphics.Bitmap;

/**
 * A rendered receipt: the bitmap and the same image as base64 PNG.
 */
public class HtmlImageData {
    private Bitmap bitmap;
    private String base64;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
