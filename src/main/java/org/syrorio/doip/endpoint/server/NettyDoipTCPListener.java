/*
 * Starts a TCP server on the config's host and port. Each accepted connection gets the stages from
 * addStages followed by one request stage. That stage hands each decoded message to the listener's
 * request handler and writes a non-null reply back on the same connection. Subclasses can put
 * stages in front by overriding addStages.
 */
package org.syrorio.doip.endpoint.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

/** Listens on tcp://host:port; each connection carries length-framed messages. */
public class NettyDoipTCPListener extends NettyDoipListener {
    public NettyDoipTCPListener(DoipListenerConfig config) {
        super(config);
    }

    @Override
    public void start() throws InterruptedException {
        // One default event-loop group serves both accepting and the connections; stop shuts it
        // down.
        group = new NioEventLoopGroup();
        bind(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Framing and codec go first, so the request stage below only ever sees
                        // whole DoipMessage objects.
                        addStages(ch);
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<DoipMessage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, DoipMessage request) {
                                // requestHandler is read when each message arrives, so it must be
                                // set before the first request or this throws.
                                DoipMessage reply = requestHandler.onRequest(ctx, request);
                                // A null reply sends nothing, and the request stays unanswered.
                                if (reply != null) ctx.writeAndFlush(reply);
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                LOGGER.warn("closing connection after error: " + cause);
                                // An error closes only this connection; the listener keeps
                                // accepting others.
                                ctx.close();
                            }
                        });
                    }
                }));
    }

    /** The stages before the request stage: framing and codec (TLS adds its own in front). */
    protected void addStages(SocketChannel ch) throws Exception {
        NettyDoipMessageCodec.addStreamStages(ch.pipeline());
    }
}
