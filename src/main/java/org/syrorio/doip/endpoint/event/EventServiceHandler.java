/*
 * Adapts topic handling to the repository handler interface. Publish and Subscribe are forwarded
 * unchanged to a TopicHandler, which is either given directly or built around an EventBroker.
 * Create, Update, Delete and Retrieve go to handleUnknown. ListOps reports only Hello, Publish and
 * Subscribe.
 */
package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.doipServer.RepositoryHandlerBase;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/**
 * Serves a TopicHandler or an EventBroker as a DOIP service: the server hands it Publish and
 * Subscribe, Hello answers the service info, the other operations are declined.
 */
public class EventServiceHandler extends RepositoryHandlerBase implements TopicHandler {
    private final TopicHandler topics;

    public EventServiceHandler(DoipServiceInfo serviceInfo, TopicHandler topics) {
        super(serviceInfo);
        this.topics = topics;
    }

    public EventServiceHandler(DoipServiceInfo serviceInfo, EventBroker broker) {
        // The broker's publish and subscribe are wrapped in an anonymous TopicHandler, so both
        // constructors end with the same single forwarding field.
        this(serviceInfo, new TopicHandler() {
            @Override
            public DoipMessage handlePublish(DoipMessage request) {
                return broker.publish(request);
            }

            @Override
            public DoipMessage handleSubscribe(DoipMessage request) {
                return broker.subscribe(request);
            }
        });
    }

    @Override
    public DoipMessage handlePublish(DoipMessage request) {
        return topics.handlePublish(request);
    }

    @Override
    public DoipMessage handleSubscribe(DoipMessage request) {
        return topics.handleSubscribe(request);
    }

    @Override
    public DoipMessage handleHello(DoipMessage request) {
        // The reply is the service info as JSON, built by the base class.
        return replyDoipServiceInfo(request);
    }

    @Override
    public DoipMessage handleListOps(DoipMessage request) {
        // Written out by hand instead of using replyAllOperations, which would list repository
        // operations this class declines. The result is a JSON array of three names.
        return replyString(request, "[\"" + BasicOperations.Hello.getName() + "\",\"" + BasicOperations.Publish.getName()
                + "\",\"" + BasicOperations.Subscribe.getName() + "\"]");
    }

    @Override
    public DoipMessage handleCreate(DoipMessage request) {
        // handleUnknown comes from RepositoryHandler; each declined operation returns whatever it
        // builds.
        return handleUnknown(request);
    }

    @Override
    public DoipMessage handleUpdate(DoipMessage request) {
        return handleUnknown(request);
    }

    @Override
    public DoipMessage handleDelete(DoipMessage request) {
        return handleUnknown(request);
    }

    @Override
    public DoipMessage handleRetrieve(DoipMessage request) {
        return handleUnknown(request);
    }
}
