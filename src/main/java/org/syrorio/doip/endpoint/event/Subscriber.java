package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/**
 * The receiving side of a topic: takes the events a publisher sends and hands their data to
 * onReceiveData.
 */
public interface Subscriber {
    DoipMessage receiveData(String topicId, String publisherId, DoipMessage request);

    DoipMessage receiveHash(String topicId, String publisherId, DoipMessage request);

    DoipMessage receiveDataAndHash(String topicId, String publisherId, DoipMessage request);

    /**
     * The configuration arrives as the parsed body; EventMessageParser answers the success reply
     * itself.
     */
    void receiveMerkelConfiguration(String topicId, JsonObject configuration, DoipMessage request);

    void onReceiveData(String topicId, String publisherId, DoipMessage request);
}
