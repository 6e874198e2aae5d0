/*
 * Holds the message model that the codecs and builders fill in. clone makes a deep copy through a
 * JSON round trip, withNewDOID builds on it to aim a request elsewhere, and Body reads its bytes
 * as UTF-8 text or as a digital object.
 */
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.exception.DoDecodeException;
import org.syrorio.doip.core.utils.DoipGson;

import java.nio.charset.StandardCharsets;

/**
 * A DOIP message: header (with the request parameters), body bytes, an optional credential and the
 * request id that pairs a reply with its request. Plain data, so Gson can store and restore it.
 */
public class DoipMessage {
    /**
     * One Gson instance, reused by every clone.
     */
    private static final Gson GSON = new Gson();

    public Header header;
    public Body body;
    public Credential credential;
    /**
     * Kept outside the header; createResponse copies it, so a reply carries its request's number.
     */
    public int requestID;

    public DoipMessage(String id, String operation) {
        // The constructor always makes header, parameters and body, so callers can set fields
        // without null checks; credential and attributes stay null.
        header = new Header();
        header.parameters = new Parameters();
        header.parameters.id = id;
        header.parameters.operation = operation;
        body = new Body();
    }

    public void setRecipientID(String recipientID) {
        header.recipientID = recipientID;
    }

    @Override
    public DoipMessage clone() {
        // The copy goes through JSON, so header, parameters, attributes, body bytes and credential
        // are new objects, and changing the copy leaves the original as it was.
        return GSON.fromJson(GSON.toJson(this), DoipMessage.class);
    }

    /** A copy of msg aimed at another DOID. */
    public static DoipMessage withNewDOID(DoipMessage msg, String doid) {
        DoipMessage copy = msg.clone();
        // Only the target id changes; operation, attributes, body, credential and request id are
        // kept.
        copy.header.parameters.id = doid;
        return copy;
    }

    public static class Header {
        public static final int FLAG_REQUEST = 0x1;
        public static final int FLAG_CREDENTIAL = 0x2;

        public boolean IsRequest;
        public String recipientID;
        public Parameters parameters;

        /**
         * Only the request bit is computed here; the encoder adds the credential bit when a
         * credential is present.
         */
        public int getFlag() {
            return IsRequest ? FLAG_REQUEST : 0;
        }
    }

    public static class Parameters {
        public String id;
        public String operation;
        public DoipResponseCode response;
        public JsonObject attributes;

        public void addAttribute(String key, String value) {
            if (attributes == null) attributes = new JsonObject();
            attributes.addProperty(key, value);
        }
    }

    public static class Body {
        public byte[] encodedData;

        public byte[] getEncodedData() {
            return encodedData;
        }

        public int getLength() {
            // A missing body counts as length 0.
            return encodedData == null ? 0 : encodedData.length;
        }

        public String getDataAsJsonString() {
            return encodedData == null ? null : new String(encodedData, StandardCharsets.UTF_8);
        }

        public DigitalObject getDataAsDigitalObject() throws DoDecodeException {
            if (encodedData == null) throw new DoDecodeException("empty body");
            try {
                DigitalObject digitalObject = DoipGson.getDoipGson().fromJson(getDataAsJsonString(), DigitalObject.class);
                // A body whose JSON text is null also counts as empty rather than giving a null
                // object.
                if (digitalObject == null) throw new DoDecodeException("empty body");
                return digitalObject;
            } catch (RuntimeException e) {
                // Malformed JSON becomes a DoDecodeException that carries Gson's message, instead
                // of escaping as a runtime exception.
                throw new DoDecodeException("body is not a digital object: " + e.getMessage());
            }
        }
    }

    public static class Credential {
        public String signer;
        public String signature;
        public JsonObject attributes;

        public Credential(String signer) {
            this.signer = signer;
        }

        public String getSigner() {
            return signer;
        }
    }
}
