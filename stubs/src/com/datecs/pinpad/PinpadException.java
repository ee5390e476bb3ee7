/*
 * Stand-in for the Datecs pinpad SDK (com.datecs.pinpad): not served by any registry. An error
 * the pinpad reports (an I/O error of its own kind).
 */
package com.datecs.pinpad;

import java.io.IOException;

public class PinpadException extends IOException {

    public PinpadException(String message) {
        super(message);
    }
}
