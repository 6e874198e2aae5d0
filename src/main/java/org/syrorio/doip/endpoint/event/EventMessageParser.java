/*
 * Reads routing values from the attributes object in the request header. It picks a Publisher or
 * Subscriber method from the enum constant named by the type attribute and returns whatever that
 * method returns. Any Exception on the way becomes an UnKnownError reply, including a missing
 * required attribute, a bad JSON body or an unknown type name. The two handlers share only the
 * private helpers and the two fixed collaborators given to the constructor.
 */
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

/**
 * Dispatches event messages on their attributes: a Publish is an event delivered to the
 * subscriber, by "publishType" (Data when absent); a Subscribe is a request to the publisher, by
 * "subscribeType" (Subscribe when absent). Errors are answered with UnKnownError and the stack
 * trace.
 */
public class EventMessageParser implements TopicHandler {
    private final Publisher publisher;
    private final Subscriber subscriber;

    public EventMessageParser(Publisher publisher, Subscriber subscriber) {
        this.publisher = publisher;
        this.subscriber = subscriber;
    }

    public DoipMessage handlePublish(DoipMessage request) {
        try {
            // A missing topicId or publisherId comes back as null and is passed on as is; only a
            // missing type attribute picks a default.
            String topicId = attribute(request, "topicId");
            String publisherId = attribute(request, "publisherId");
            String type = attribute(request, "publishType");
            // valueOf is case-sensitive and throws IllegalArgumentException for a name outside the
            // enum, such as "data", which the catch turns into an error reply.
            switch (type == null ? PublishMessageType.Data : PublishMessageType.valueOf(type)) {
                case Data:
                    return subscriber.receiveData(topicId, publisherId, request);
                case Hash:
                    return subscriber.receiveHash(topicId, publisherId, request);
                case DataAndHash:
                    return subscriber.receiveDataAndHash(topicId, publisherId, request);
                // default can only be MerkelConfiguration here. Its body must parse as a JSON
                // object, and because the subscriber method returns nothing, the reply is the
                // fixed success text.
                default:
                    JsonObject configuration =
                            JsonParser.parseString(request.body.getDataAsJsonString()).getAsJsonObject();
                    subscriber.receiveMerkelConfiguration(topicId, configuration, request);
                    return success(request);
            }
        } catch (Exception e) {
            return error(request, e);
        }
    }

    public DoipMessage handleSubscribe(DoipMessage request) {
        try {
            String topicId = attribute(request, "topicId");
            String subscriberId = attribute(request, "subscriberId");
            String type = attribute(request, "subscribeType");
            // Unlike the attribute helper, the reads below do not check this object for null. A
            // request with no attributes fails at its first use and ends as an error reply.
            JsonObject attributes = request.header.parameters.attributes;
            switch (type == null ? SubscribeMessageType.Subscribe : SubscribeMessageType.valueOf(type)) {
                case Subscribe:
                    // Absent means false.
                    boolean needReplay = attributes.has("needReplay") && attributes.get("needReplay").getAsBoolean();
                    return publisher.subscribe(topicId, subscriberId, needReplay, request);
                case Unsubscribe:
                    return publisher.unsubscribe(topicId, subscriberId, request);
                case DataInRange:
                    // offset and count are both required; a missing one makes get return null, the
                    // call throws, and the subscriber gets an error reply.
                    return publisher.sendDataInRange(topicId, subscriberId,
                            attributes.get("offset").getAsLong(), attributes.get("count").getAsLong(), request);
                case DataInList:
                    // indexList must be a JSON array; any other value throws and becomes an error
                    // reply.
                    return publisher.sendDataInList(topicId, subscriberId,
                            attributes.get("indexList").getAsJsonArray(), request);
                case VerifyMerkelInRange:
                    return publisher.verifyMerkelInRange(topicId, subscriberId, request);
                // default can only be MerkelInRange here.
                default:
                    return publisher.sendMerkelInRange(topicId, subscriberId, request);
            }
        } catch (Exception e) {
            return error(request, e);
        }
    }

    /**
     * Returns null when there are no attributes or the key is absent. A present value is read with
     * getAsString, so a number 5 comes back as "5" and a nested object throws.
     */
    private static String attribute(DoipMessage request, String key) {
        JsonObject attributes = request.header.parameters.attributes;
        return attributes == null || !attributes.has(key) ? null : attributes.get(key).getAsString();
    }

    private static DoipMessage success(DoipMessage request) {
        // The body is the literal text "success" in UTF-8.
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request)
                .setBody("success".getBytes(StandardCharsets.UTF_8)).create();
    }

    private static DoipMessage error(DoipMessage request, Exception e) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // A PrintStream built without a charset writes in the platform default encoding, so the
        // trace bytes are in that encoding.
        e.printStackTrace(new PrintStream(bo));
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.UnKnownError, request)
                .setBody(bo.toByteArray()).create();
    }
}
