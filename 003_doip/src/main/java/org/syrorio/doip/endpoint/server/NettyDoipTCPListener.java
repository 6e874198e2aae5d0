package org.syrorio.doip.endpoint.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

import java.net.URI;

/** Listens on tcp://host:port; each connection carries length-framed messages. */
public class NettyDoipTCPListener implements DoipListener {
    static Logger LOGGER = LogManager.getLogger(NettyDoipTCPListener.class);

    protected final DoipListenerConfig config;
    protected DoipRequestHandler requestHandler;
    EventLoopGroup bossGroup;
    EventLoopGroup workerGroup;
    Channel channel;

    public NettyDoipTCPListener(DoipListenerConfig config) {
        this.config = config;
    }

    @Override
    public void setRequestHandler(DoipRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public void start() throws InterruptedException {
        URI uri = URI.create(config.url);
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        addStages(ch);
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<DoipMessage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, DoipMessage request) {
                                DoipMessage reply = requestHandler.onRequest(ctx, request);
                                if (reply != null) ctx.writeAndFlush(reply);
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                LOGGER.warn("closing connection after error: " + cause);
                                ctx.close();
                            }
                        });
                    }
                });
        channel = b.bind(uri.getHost(), uri.getPort()).sync().channel();
        LOGGER.info("DOIP listener started: " + config.url);
    }

    /** The stages before the request stage: framing and codec (TLS adds its own in front). */
    protected void addStages(SocketChannel ch) throws Exception {
        NettyDoipMessageCodec.addStreamStages(ch.pipeline());
    }

    @Override
    public void stop() {
        if (channel != null) channel.close().syncUninterruptibly();
        if (bossGroup != null) bossGroup.shutdownGracefully();
        if (workerGroup != null) workerGroup.shutdownGracefully();
    }
}
