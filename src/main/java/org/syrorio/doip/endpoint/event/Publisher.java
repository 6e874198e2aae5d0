/*
 * Declares what a publisher does for each subscribeType that EventMessageParser dispatches, plus
 * publish for pushing an event on a topic. Every method except publish returns the reply to the
 * subscriber's request.
 */
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonArray;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/**
 * The publishing side of a topic: keeps its subscribers and sends them its events.
 */
public interface Publisher {
    DoipMessage subscribe(String topicId, String subscriberId, boolean needReplay, DoipMessage request);

    DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request);

    /**
     * offset and count come from the request's attributes, read as longs.
     */
    DoipMessage sendDataInRange(String topicId, String subscriberId, long offset, long count, DoipMessage request);

    DoipMessage sendDataInList(String topicId, String subscriberId, JsonArray indexList, DoipMessage request);

    DoipMessage verifyMerkelInRange(String topicId, String subscriberId, DoipMessage request);

    DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request);

    void publish(String topicId, DoipMessage request);
}
