/*
 * Wires a relay broker: whatever it receives as a subscriber, it republishes on its own topic. It
 * loads storage at path through RocksDBUtil and builds a NaivePublisher on it. It then gives the
 * publisher and an inline subscriber to an EventMessageParser, and both handle methods delegate to
 * that parser.
 */
package org.syrorio.doip.event;

import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.doip.endpoint.event.TopicHandler;

public class NaiveBroker implements TopicHandler {
    EventMessageParser messageParser;

    public NaiveBroker(String path, AuditDoaClient client, String myTopic) {
        RocksDBUtil storageManager = RocksDBUtil.loadDB(path, false);
        NaivePublisher publisher = new NaivePublisher(storageManager, client);
        NaiveSubscriber subscriber =
                new NaiveSubscriber() {
                    @Override
                    public void onReceiveData(
                            String topicId, String publisherId, DoipMessage request) {
                        // The incoming topicId is ignored, so messages from any subscribed topic
                        // are republished under myTopic.
                        publisher.publish(myTopic, request);
                    }
                };
        messageParser = new EventMessageParser(publisher, subscriber);
    }

    public DoipMessage handlePublish(DoipMessage request) {
        return messageParser.handlePublish(request);
    }

    public DoipMessage handleSubscribe(DoipMessage request) {
        return messageParser.handleSubscribe(request);
    }
}
