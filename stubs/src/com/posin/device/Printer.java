/* Stand-in for the built-in receipt printer of the POSIN terminal SDK (com.posin.device): not served
   by any registry. Everything the app writes to the printer is recorded in Printer.output. */
package com.posin.device;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class Printer {
    public static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
    }
}
