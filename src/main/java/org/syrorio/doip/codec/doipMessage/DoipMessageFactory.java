/*
 * Builds request and reply messages. Requests take ids from one process-wide counter, and replies
 * copy the request's target, operation and id. Local error replies for a timeout or a failed
 * connection are ordinary UnKnownError responses tagged with the localError attribute, which is
 * what isLocalTimeoutMessage checks.
 */
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.core.utils.DoipGson;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class DoipMessageFactory {
    /** Attribute that marks a reply made on this side (no reply came from the peer). */
    static final String LOCAL_ERROR = "localError";
    /**
     * The counter starts at the low 24 bits of System.nanoTime, so the first id varies between
     * runs; incrementAndGet keeps ids distinct across threads until the int wraps.
     */
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger((int) (System.nanoTime() & 0xffffff));

    public static DoipMessage createTimeoutResponse(int requestID) {
        // Without extra info the body is "timeout " with a trailing space.
        return createTimeoutResponse(requestID, "");
    }

    public static DoipMessage createTimeoutResponse(int requestID, String info) {
        return localError(requestID, "timeout", "timeout " + info);
    }

    public static DoipMessage createConnectFailedResponse(int requestID) {
        return localError(requestID, "connectFailed", "connect failed");
    }

    public static boolean isLocalTimeoutMessage(DoipMessage message) {
        JsonObject attributes = message.header.parameters.attributes;
        // Only timeouts match: connect failures carry "connectFailed", and a reply without
        // attributes gives false.
        return attributes != null && attributes.has(LOCAL_ERROR)
                && "timeout".equals(attributes.get(LOCAL_ERROR).getAsString());
    }

    private static DoipMessage localError(int requestID, String kind, String text) {
        // No request is given, so id and operation stay null and the request id is set explicitly;
        // for example, createTimeoutResponse(7, "x") gives requestID 7, localError "timeout" and
        // the body "timeout x".
        return new DoipMessageBuilder().createResponse(DoipResponseCode.UnKnownError, null)
                .setRequestID(requestID).addAttributes(LOCAL_ERROR, kind).setBody(text.getBytes(StandardCharsets.UTF_8)).create();
    }

    public static class DoipMessageBuilder {
        DoipMessage message;

        public DoipMessageBuilder createRequest(String targetId, String operation) {
            message = new DoipMessage(targetId, operation);
            // Marks the message as a request, so getFlag yields FLAG_REQUEST.
            message.header.IsRequest = true;
            message.requestID = NEXT_REQUEST_ID.incrementAndGet();
            return this;
        }

        /** A reply to request (which may be null): same target id, operation and request id. */
        public DoipMessageBuilder createResponse(DoipResponseCode code, DoipMessage request) {
            // A null request gives a reply with null id and operation and request id 0 until
            // setRequestID is called.
            message = request == null ? new DoipMessage(null, null)
                    : new DoipMessage(request.header.parameters.id, request.header.parameters.operation);
            message.header.parameters.response = code;
            if (request != null) message.requestID = request.requestID;
            return this;
        }

        public DoipMessageBuilder setRequestID(int requestID) {
            // Setters called before createRequest or createResponse start from an empty message
            // made by current().
            current().requestID = requestID;
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, String value) {
            current().header.parameters.addAttribute(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, Number value) {
            // Number and JsonElement values go into the same attributes object, which is created
            // on first use.
            attributes().addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, JsonElement value) {
            attributes().add(key, value);
            return this;
        }

        public DoipMessageBuilder setBody(byte[] data) {
            current().body.encodedData = data;
            return this;
        }

        public DoipMessageBuilder setBody(DigitalObject digitalObject) {
            // The object is serialized with the DoipGson settings, the same ones
            // getDataAsDigitalObject uses to read it back.
            return setBody(DoipGson.getDoipGson().toJson(digitalObject).getBytes(StandardCharsets.UTF_8));
        }

        public DoipMessage create() {
            // create returns the builder's own message, not a copy, so later builder calls change
            // the returned message.
            return current();
        }

        private JsonObject attributes() {
            DoipMessage.Parameters parameters = current().header.parameters;
            if (parameters.attributes == null) parameters.attributes = new JsonObject();
            return parameters.attributes;
        }

        private DoipMessage current() {
            if (message == null) message = new DoipMessage(null, null);
            return message;
        }
    }
}
