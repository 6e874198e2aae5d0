/*
 * Maps a DoipMessage to a flat form that converts directly to JSON, and back. fromDoipMessage
 * copies id, operation, response name, attributes and the body read as UTF-8 text;
 * toRequestDoipMessage and toResponseDoipMessage build new messages through the builder and copy
 * attributes and body back in fill.
 */
package org.syrorio.doip.codec;

import com.google.gson.JsonObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

import java.nio.charset.StandardCharsets;

/** The JSON view of a DOIP message that scripts read and write: {header:{identifier, operation, response, attributes}, body}. */
public class JsonDoipMessage {
    public JsonHeader header = new JsonHeader();
    public String body;

    public static class JsonHeader {
        public String identifier;
        public String operation;
        public String response;
        public JsonObject attributes;
    }

    public static JsonDoipMessage fromDoipMessage(DoipMessage message) {
        JsonDoipMessage json = new JsonDoipMessage();
        json.header.identifier = message.header.parameters.id;
        json.header.operation = message.header.parameters.operation;
        // A request carries no response code, so response stays null.
        if (message.header.parameters.response != null)
            json.header.response = message.header.parameters.response.getName();
        json.header.attributes = message.header.parameters.attributes;
        // body is null when the message has no body bytes.
        json.body = message.body.getDataAsJsonString();
        return json;
    }

    public DoipMessage toRequestDoipMessage() {
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(header.identifier, header.operation).create();
        fill(message);
        return message;
    }

    public DoipMessage toResponseDoipMessage(DoipMessage request) {
        // A missing response name means Success; otherwise the name is looked up with
        // getDoResponse.
        DoipResponseCode code = header.response == null ? DoipResponseCode.Success : DoipResponseCode.getDoResponse(header.response);
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder().createResponse(code, request).create();
        // The reply keeps the request's id unless the script set its own identifier.
        if (header.identifier != null) message.header.parameters.id = header.identifier;
        fill(message);
        return message;
    }

    private void fill(DoipMessage message) {
        // Attributes are assigned, not merged, so a null here leaves the message with none, and
        // the same JsonObject is then shared by both objects.
        message.header.parameters.attributes = header.attributes;
        // A null body leaves the message without body bytes; text is stored as UTF-8.
        if (body != null) message.body.encodedData = body.getBytes(StandardCharsets.UTF_8);
    }
}
