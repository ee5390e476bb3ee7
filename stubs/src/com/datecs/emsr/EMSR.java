/*
 * Stand-in for the Datecs encrypted magnetic stripe reader SDK (com.datecs.emsr): not served by any
 * registry, and the hardware is not here: reading its information fails as with no reader.
 */
package com.datecs.emsr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EMSR {

    public static class EMSRInformation {
        public String serial;
    }

    public EMSR(InputStream in, OutputStream out) {
    }

    public EMSRInformation getInformation() throws IOException {
        throw new IOException("No magnetic stripe reader answers");
    }
}
