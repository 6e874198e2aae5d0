package org.syrorio.doip.endpoint.server;

import io.netty.channel.ChannelHandlerContext;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

/** A handler implements either form; each defaults to the other. */
public interface DoipRequestHandler {
    /**
     * A handler that implements neither form makes these two defaults call each other until
     * StackOverflowError.
     */
    default DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage request) {
        return onRequest(request);
    }

    default DoipMessage onRequest(DoipMessage request) {
        // Through this form the handler gets a null ctx.
        return onRequest(null, request);
    }
}
