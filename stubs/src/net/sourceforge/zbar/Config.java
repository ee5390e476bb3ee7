/*
 * Stand-in for the ZBar barcode reader's Android binding (net.sourceforge.zbar): the served build
 * loads a native library that cannot load on this host. Decoding is handed on to ZXing
 * (com.google.zxing:core). These are the settings the app passes.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
