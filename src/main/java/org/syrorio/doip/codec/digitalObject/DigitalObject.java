/*
 * A digital object is an id, a type, optional attributes and a list of elements; attributes and
 * elements stay null until the first add call creates them. toString gives its JSON through the
 * shared DoipGson instance.
 */
package org.syrorio.doip.codec.digitalObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.syrorio.doip.core.utils.DoipGson;

import java.util.ArrayList;
import java.util.List;

public class DigitalObject {
    public String id;
    public DoType type;
    public JsonObject attributes;
    public List<Element> elements;

    public DigitalObject(String id, DoType type) {
        this.id = id;
        this.type = type;
    }

    public void addAttribute(String key, String value) {
        // Adding a key that is already present replaces its value, as JsonObject does.
        if (attributes == null) attributes = new JsonObject();
        attributes.addProperty(key, value);
    }

    public void addAttribute(String key, JsonElement value) {
        if (attributes == null) attributes = new JsonObject();
        attributes.add(key, value);
    }

    public void addElements(Element element) {
        // Elements keep insertion order, and duplicates are not checked.
        if (elements == null) elements = new ArrayList<>();
        elements.add(element);
    }

    @Override
    public String toString() {
        return DoipGson.getDoipGson().toJson(this);
    }
}
