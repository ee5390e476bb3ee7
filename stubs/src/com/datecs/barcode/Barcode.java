/*
 * Stand-in for the Datecs SDK's barcode result (com.datecs.barcode): not served by any registry.
 */
package com.datecs.barcode;

public class Barcode {

    private final String typeString;
    private final String dataString;

    public Barcode(String typeString, String dataString) {
        this.typeString = typeString;
        this.dataString = dataString;
    }

    public String getTypeString() {
        return typeString;
    }

    public String getDataString() {
        return dataString;
    }
}
