/*
 * Sits last in a client pipeline and pairs outgoing requests with incoming replies by requestID
 * through a ResponseWait registry. sendMessage registers the callback before writing, so a fast
 * reply finds its entry. A failed write answers that entry with a connect-failed response.
 * channelRead0 delivers each decoded reply to its entry.
 */
package org.syrorio.doip.endpoint.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;

/** Last stage of a client pipeline: writes requests and hands each reply to the callback of its requestID. */
@ChannelHandler.Sharable
public class NettyDoipClientHandler extends SimpleChannelInboundHandler<DoipMessage> {
    static Logger LOGGER = LogManager.getLogger(NettyDoipClientHandler.class);

    protected Channel channel;
    protected final ResponseWait responseWait = new ResponseWait();

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Captured when the handler joins a pipeline; sendMessage writes to this channel, so the
        // handler must be added before any send.
        channel = ctx.channel();
    }

    /** cb may be null; it gets the reply, or a timeout response after timeoutSeconds. */
    public void sendMessage(DoipMessage request, DoipMessageCallback cb, int timeoutSeconds) {
        responseWait.add(request.requestID, cb, timeoutSeconds);
        channel.writeAndFlush(request).addListener(f -> {
            if (!f.isSuccess()) {
                LOGGER.warn("send failed: " + f.cause());
                responseWait.answer(request.requestID, DoipMessageFactory.createConnectFailedResponse(request.requestID));
            }
        });
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DoipMessage reply) {
        // Replies that ResponseWait does not match are only logged at debug level.
        if (!responseWait.answer(reply.requestID, reply))
            LOGGER.debug("reply without a waiting request, requestID: " + reply.requestID);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Errors are only logged; this handler neither closes the channel nor answers pending
        // requests.
        LOGGER.warn("client channel error: " + cause);
    }
}
