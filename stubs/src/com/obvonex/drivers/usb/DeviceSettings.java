/*
 * Stand-in for the Atol 9 driver's USB settings reader (com.obvonex.drivers.usb): not served by any
 * registry. Parses <settings><value name="...">...</value></settings>, the form written by the stand-in
 * com.obvonex.drivers.fptr.settings.DeviceSettings; get() gives null for a name that is not there.
 */
package com.obvonex.drivers.usb;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class DeviceSettings {

    private final Map<String, String> values = new HashMap<>();

    /** Returns false, keeping no values, when the text is not such a document. */
    public boolean fromXML(String xml) {
        values.clear();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!"settings".equals(root.getTagName())) return false;
            NodeList list = root.getElementsByTagName("value");
            for (int i = 0; i < list.getLength(); i++) {
                Element value = (Element) list.item(i);
                values.put(value.getAttribute("name"), value.getTextContent());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String get(String name) {
        return values.get(name);
    }
}
