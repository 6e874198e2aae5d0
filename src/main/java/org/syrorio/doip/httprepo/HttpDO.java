/*
 * Treats a DigitalObject as an HTTP request or response record. Attributes carry url, method,
 * headers, responseCode and responseMessage. Element 0 holds the body and element 1 an error
 * payload. Static helpers build request objects for create and update, and DOIP request messages
 * for the Retrieve and Hello operations.
 */
package org.syrorio.doip.httprepo;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;

public class HttpDO extends DigitalObject {
    static DoipMessageFactory factory = new DoipMessageFactory();

    public HttpDO(String id, DoType type) {
        super(id, type);
    }

    /**
     * Assigns the source's attribute and element references rather than copying them, so later
     * changes through either object show in both.
     */
    public static HttpDO asHttpDO(DigitalObject digitalObject) {
        HttpDO httpDO = new HttpDO(digitalObject.id, digitalObject.type);
        httpDO.attributes = digitalObject.attributes;
        httpDO.elements = digitalObject.elements;
        return httpDO;
    }

    public int getResponseCode() {
        // There is no presence check, so a missing responseCode attribute makes this call throw
        // instead of returning a default.
        return attributes.get("responseCode").getAsInt();
    }

    public String getResponseMessage() {
        return attributes.get("responseMessage").getAsString();
    }

    public JsonObject getHeader() {
        return attributes.get("headers").getAsJsonObject();
    }

    public String getBodyAsString() {
        // Decodes element 0 as UTF-8, so an object with no elements throws here.
        return new String(elements.get(0).getData(), StandardCharsets.UTF_8);
    }

    public byte[] getBodyAsBytes() {
        return elements.get(0).getData();
    }

    public String getErrorAsString() {
        // Any failure reading element 1, such as an object with fewer than two elements, is
        // swallowed and yields null.
        try {
            return new String(elements.get(1).getData(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
        }
        return null;
    }

    public byte[] getErrorAsBytes() {
        try {
            return elements.get(1).getData();
        } catch (Throwable e) {
        }
        return null;
    }

    public static HttpDO createDO(String url, String method, JsonObject headers) {
        // The id is left null for a create request, while updateDO below builds the same
        // attributes under the given doid.
        HttpDO digitalObject = new HttpDO(null, DoType.DO);
        digitalObject.addAttribute("url", url);
        digitalObject.addAttribute("method", method);
        digitalObject.attributes.add("headers", headers);
        return digitalObject;
    }

    public static HttpDO updateDO(String doid, String url, String method, JsonObject headers) {
        HttpDO digitalObject = new HttpDO(doid, DoType.DO);
        digitalObject.addAttribute("url", url);
        digitalObject.addAttribute("method", method);
        digitalObject.attributes.add("headers", headers);
        return digitalObject;
    }

    /**
     * Query and headers travel as message attributes, while the raw bytes are sent as the message
     * body.
     */
    public static DoipMessage retrieveMsg(String doid, String query, JsonObject headers, byte[] body) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(doid, BasicOperations.Retrieve.getName());
        builder.addAttributes("query", query);
        builder.addAttributes("headers", headers);
        builder.setBody(body);
        return builder.create();
    }

    public static DoipMessage helloMsg(String doid) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(doid, BasicOperations.Hello.getName());
        return builder.create();
    }
}
