/*
 * Stand-in for the Atol 9 driver's settings holder (com.obvonex.drivers.fptr.settings): not served by
 * any registry. Collects name/value pairs and writes them as
 * <settings><value name="Model">57</value>...</settings>, the form the stand-in
 * com.obvonex.drivers.usb.DeviceSettings reads back. Null values are left out.
 */
package com.obvonex.drivers.fptr.settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceSettings {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        if (value == null) values.remove(name);
        else values.put(name, value);
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><settings>");
        for (Map.Entry<String, String> e : values.entrySet()) {
            xml.append("<value name=\"").append(escape(e.getKey())).append("\">")
                    .append(escape(e.getValue())).append("</value>");
        }
        return xml.append("</settings>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
