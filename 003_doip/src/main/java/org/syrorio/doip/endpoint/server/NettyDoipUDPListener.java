package org.syrorio.doip.endpoint.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

import java.net.URI;

/** Listens on udp://host:port; each datagram holds one message, and the reply goes back to its sender. */
public class NettyDoipUDPListener implements DoipListener {
    static Logger LOGGER = LogManager.getLogger(NettyDoipUDPListener.class);

    protected final DoipListenerConfig config;
    protected DoipRequestHandler requestHandler;
    EventLoopGroup group;
    Channel channel;

    public NettyDoipUDPListener(DoipListenerConfig config) {
        this.config = config;
    }

    @Override
    public void setRequestHandler(DoipRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public void start() throws InterruptedException {
        URI uri = URI.create(config.url);
        group = new NioEventLoopGroup(1);
        Bootstrap b = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(65536))
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
                        DoipMessage reply = requestHandler.onRequest(ctx, NettyDoipMessageCodec.decode(packet.content()));
                        if (reply != null) ctx.writeAndFlush(new DatagramPacket(NettyDoipMessageCodec.encode(ctx.alloc(), reply), packet.sender()));
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        LOGGER.warn("dropped a datagram: " + cause);
                    }
                });
        channel = b.bind(uri.getHost(), uri.getPort()).sync().channel();
        LOGGER.info("DOIP listener started: " + config.url);
    }

    @Override
    public void stop() {
        if (channel != null) channel.close().syncUninterruptibly();
        if (group != null) group.shutdownGracefully();
    }
}
