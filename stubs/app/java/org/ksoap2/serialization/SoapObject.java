// Stand-in for ksoap2's SoapObject: a named XML element whose child elements are its properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    // String for a leaf element, SoapObject for an element with children.
    private final List<Object> properties = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index);
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    /**
     * Package-private and nameless here; ksoap2's public addProperty takes a property name and
     * value.
     */
    void addProperty(Object value) {
        properties.add(value);
    }
}
