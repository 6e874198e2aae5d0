package org.syrorio.doip.endpoint.server;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.net.URI;

/** What the netty listeners share: the config, the request handler, the bound channel and its threads. */
public abstract class NettyDoipListener implements DoipListener {
    static Logger LOGGER = LogManager.getLogger(NettyDoipListener.class);

    protected final DoipListenerConfig config;
    protected DoipRequestHandler requestHandler;
    protected EventLoopGroup group;
    protected Channel channel;

    public NettyDoipListener(DoipListenerConfig config) {
        this.config = config;
    }

    @Override
    public void setRequestHandler(DoipRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /** Binds b (built on group) to the host and port of the config's URL. */
    protected void bind(AbstractBootstrap<?, ?> b) throws InterruptedException {
        URI uri = URI.create(config.url);
        // sync blocks until the channel is bound and rethrows a bind failure, such as a port
        // already in use.
        channel = b.bind(uri.getHost(), uri.getPort()).sync().channel();
        LOGGER.info("DOIP listener started: " + config.url);
    }

    @Override
    public void stop() {
        // The channel is closed and awaited before the threads are shut down. Null checks let stop
        // run before start or after a failed start.
        if (channel != null) channel.close().syncUninterruptibly();
        if (group != null) group.shutdownGracefully();
    }
}
