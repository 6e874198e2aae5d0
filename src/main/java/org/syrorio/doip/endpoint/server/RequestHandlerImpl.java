/*
 * Routes each request by its operation. dispatch maps the operation string to a BasicOperations
 * value and calls the matching RepositoryHandler method; it reaches Search only through a
 * RegistryHandler, and Publish or Subscribe only through a TopicHandler. onRequest wraps dispatch,
 * so a thrown RuntimeException or a null reply turns into an UnKnownError reply carrying a text
 * reason.
 */
package org.syrorio.doip.endpoint.server;

import io.netty.channel.ChannelHandlerContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.doipServer.RegistryHandler;
import org.syrorio.doip.endpoint.event.TopicHandler;

import java.nio.charset.StandardCharsets;

/** Hands each request to the RepositoryHandler method of its operation; always answers with a reply. */
public class RequestHandlerImpl implements DoipRequestHandler {
    static Logger LOGGER = LogManager.getLogger(RequestHandlerImpl.class);

    protected final RepositoryHandler handler;

    public RequestHandlerImpl(RepositoryHandler handler) {
        this.handler = handler;
    }

    @Override
    public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage request) {
        DoipMessage reply;
        try {
            // Runs on the caller's thread; for the UDP listener that is its single event-loop
            // thread, so a slow handler delays every later datagram.
            reply = dispatch(request);
        } catch (RuntimeException e) {
            LOGGER.error("handler failed on " + request.header.parameters.operation, e);
            reply = error(request, "server exception: " + e);
        }
        // With this fallback onRequest never returns null, so every request gets a message back.
        return reply != null ? reply : error(request, "no reply for " + request.header.parameters.operation);
    }

    DoipMessage dispatch(DoipMessage request) {
        switch (BasicOperations.getDoOp(request.header.parameters.operation)) {
            case Hello:
                return handler.handleHello(request);
            case ListOps:
                return handler.handleListOps(request);
            case Create:
                return handler.handleCreate(request);
            case Update:
                return handler.handleUpdate(request);
            case Delete:
                return handler.handleDelete(request);
            case Retrieve:
                return handler.handleRetrieve(request);
            case Search:
                // A plain RepositoryHandler has no search method, so Search is declined through
                // handleUnknown.
                if (handler instanceof RegistryHandler) return ((RegistryHandler) handler).handleSearch(request);
                return handler.handleUnknown(request);
            case Publish:
            case Subscribe:
                return handleEvent(request);
            default:
                // Also reached by any operation value that has no case of its own above.
                return handler.handleUnknown(request);
        }
    }

    /** Publish and Subscribe go to the handler when it is a TopicHandler (e.g. EventServiceHandler for a broker). */
    protected DoipMessage handleEvent(DoipMessage request) {
        if (!(handler instanceof TopicHandler)) return handler.handleUnknown(request);
        TopicHandler topics = (TopicHandler) handler;
        // Only an exact match of the Publish name publishes; anything else that reaches here is
        // treated as Subscribe.
        boolean publish = BasicOperations.Publish.getName().equals(request.header.parameters.operation);
        return publish ? topics.handlePublish(request) : topics.handleSubscribe(request);
    }

    /**
     * The body text is UTF-8, whereas handleUnknown's body uses the default charset.
     */
    static DoipMessage error(DoipMessage request, String text) {
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.UnKnownError, request)
                .setBody(text.getBytes(StandardCharsets.UTF_8)).create();
    }
}
