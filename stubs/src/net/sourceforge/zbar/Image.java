/*
 * Stand-in for ZBar's Image (net.sourceforge.zbar), whose served build needs a native library:
 * a grey ("Y800") frame with an optional crop, read by ImageScanner.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** As ZBar does, a crop reaching outside the frame is cut to the frame. */
    public void setCrop(int x, int y, int width, int height) {
        cropX = Math.max(0, Math.min(x, this.width));
        cropY = Math.max(0, Math.min(y, this.height));
        cropWidth = Math.max(0, Math.min(width, this.width - cropX));
        cropHeight = Math.max(0, Math.min(height, this.height - cropY));
    }
}
