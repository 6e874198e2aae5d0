package org.syrorio.doip.endpoint.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.NettyDoipMessageCodec;

import java.net.URI;

/** A DOIP client connection over TCP (tcp://host:port): length-framed messages on the stream. */
public class NettyDoipTCPClientChannel implements DoipClientChannel {
    protected final NettyDoipClientHandler handler;
    protected EventLoopGroup group;
    protected Channel channel;
    protected URI uri;
    protected int timeoutSecond = 10;

    public NettyDoipTCPClientChannel() {
        // The default constructor gives each channel its own handler, and so its own table of
        // pending requests.
        this(new NettyDoipClientHandler());
    }

    public NettyDoipTCPClientChannel(NettyDoipClientHandler handler) {
        this.handler = handler;
    }

    @Override
    public void connect(String url) throws Exception {
        close();
        uri = URI.create(url);
        // One thread serves this connection's I/O; this object owns the group and close shuts it
        // down.
        group = new NioEventLoopGroup(1);
        Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Framing and codec come first and the handler last, so the handler
                        // receives decoded DoipMessage objects; subclasses insert more stages by
                        // overriding addStages.
                        addStages(ch);
                        ch.pipeline().addLast(handler);
                    }
                });
        try {
            // sync() blocks until the connect succeeds or fails; a URL without a port gives port
            // -1, and the connect fails here.
            channel = b.connect(uri.getHost(), uri.getPort()).sync().channel();
        } catch (Exception e) {
            // On failure the new event loop is shut down before rethrowing, so its thread does not
            // outlive the failed attempt.
            close();
            throw e;
        }
    }

    /** The stages before the handler: framing and codec (TLS adds its own in front). */
    protected void addStages(SocketChannel ch) throws Exception {
        NettyDoipMessageCodec.addStreamStages(ch.pipeline());
    }

    @Override
    public void close() {
        if (channel != null) channel.close();
        if (group != null) group.shutdownGracefully();
        // Clearing the fields makes isConnected report false and makes a repeated close do
        // nothing.
        channel = null;
        group = null;
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isActive();
    }

    @Override
    public void sendMessage(DoipMessage message, DoipMessageCallback cb) {
        // Uses the timeout in force at send time (10 seconds unless changed); setTimeoutSecond
        // affects only later sends.
        handler.sendMessage(message, cb, timeoutSecond);
    }

    @Override
    public void setTimeoutSecond(int timeoutSecond) {
        this.timeoutSecond = timeoutSecond;
    }
}
