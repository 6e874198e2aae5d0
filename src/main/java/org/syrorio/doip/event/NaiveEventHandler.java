/*
 * Wires a relay for DOIP events: incoming publish and subscribe requests go to an
 * EventMessageParser, and each data message the subscriber receives is republished to the
 * handler's own topic.
 */
package org.syrorio.doip.event;

import org.syrorio.doip.RocksDBUtil;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.doip.endpoint.event.TopicHandler;

public class NaiveEventHandler implements TopicHandler {
    EventMessageParser messageParser;

    public NaiveEventHandler(String path, AuditDoaClient client, String myTopic) {
        // The publisher and subscriber share this one store and audit client.
        RocksDBUtil sm = RocksDBUtil.loadDB(path, false);
        NaivePublisher publisher = new NaivePublisher(sm, client);
        // The topic and sender are ignored: every received message is re-sent under myTopic.
        NaiveSubscriber subscriber = new NaiveSubscriber(sm, client) {
            @Override
            public void onReceiveData(String topicId, String from, DoipMessage message) {
                // 收到什么，就发到所有人
                publisher.publish(myTopic, message);
            }
        };
        // Both handle methods below rely on this parser, so it must be built here in the
        // constructor.
        messageParser = new EventMessageParser(publisher, subscriber);
    }

    @Override
    public DoipMessage handlePublish(DoipMessage req) {
        return messageParser.handlePublish(req);
    }

    @Override
    public DoipMessage handleSubscribe(DoipMessage req) {
        return messageParser.handleSubscribe(req);
    }
}
