/*
 * Builds digital objects and request messages for the client side. updateDO packs a url, a method
 * and headers as attributes of an object with the given id. retrieveMsg and helloMsg build
 * Retrieve and Hello requests addressed to an id.
 */
package org.syrorio.doip.sbyterepo;

import com.google.gson.JsonObject;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;
import org.syrorio.doip.codec.operations.BasicOperations;

public class JsonDO extends DigitalObject {
    static DoipMessageFactory factory = new DoipMessageFactory();

    public JsonDO(String id, DoType type) {
        super(id, type);
    }

    public static JsonDO createDO(byte[] data) {
        JsonDO digitalObject = new JsonDO(null, DoType.DO);
        // TODO pack
        return digitalObject;
    }

    public static JsonDO updateDO(String doid, String url, String method, JsonObject headers) {
        JsonDO digitalObject = new JsonDO(doid, DoType.DO);
        digitalObject.addAttribute("url", url);
        digitalObject.addAttribute("method", method);
        // headers is added as a JSON object directly, while the string values above go through
        // addAttribute.
        digitalObject.attributes.add("headers", headers);
        return digitalObject;
    }

    public static DoipMessage retrieveMsg(String doid, String query,JsonObject headers,byte[] body){
        //header
        DoipMessageBuilder builder = new DoipMessageBuilder();
        builder.createRequest(doid,BasicOperations.Retrieve.getName());
        builder.addAttributes("query",query);
        // The headers object travels as an attribute beside the query string, and the body is
        // attached as given.
        builder.addAttributes("headers",headers);
        builder.setBody(body);
        return builder.create();
    }

    public static DoipMessage helloMsg(String doid){
        DoipMessageBuilder builder = new DoipMessageBuilder();
        builder.createRequest(doid,BasicOperations.Hello.getName());
        return builder.create();
    }
}
