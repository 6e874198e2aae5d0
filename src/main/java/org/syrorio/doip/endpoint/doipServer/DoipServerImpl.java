/*
 * Builds a DOIP server from service info by creating one listener per configured URL, then passes
 * every call on to all of those listeners. A repository handler is wrapped once, and that one
 * request handler is set on each listener. start and stop walk the list in its order. The handler
 * should be set before start, because a TCP listener calls it for each request it reads.
 */
package org.syrorio.doip.endpoint.doipServer;

import org.syrorio.doip.endpoint.server.DoipListener;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.NettyDoipTCPListener;
import org.syrorio.doip.endpoint.server.NettyDoipTLSListener;
import org.syrorio.doip.endpoint.server.NettyDoipUDPListener;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.doip.endpoint.server.RequestHandlerImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DoipServerImpl implements DoipServer {
    /**
     * Filled only by createDoipServer, in the order of info.listeners; that order is also the
     * start and stop order.
     */
    final List<DoipListener> listeners = new ArrayList<>();

    /** One listener per listener config of info, chosen by the URL scheme (tcp, udp, tls). */
    public static DoipServer createDoipServer(DoipServiceInfo info) {
        DoipServerImpl server = new DoipServerImpl();
        for (DoipListenerConfig config : info.listeners) {
            // Only the scheme picks the class; each listener reads host and port from config.url
            // itself. A URL with no scheme gives a null scheme, and a switch on a null String
            // throws NullPointerException.
            switch (URI.create(config.url).getScheme()) {
                case "tcp":
                    server.listeners.add(new NettyDoipTCPListener(config));
                    break;
                case "udp":
                    server.listeners.add(new NettyDoipUDPListener(config));
                    break;
                case "tls":
                    server.listeners.add(new NettyDoipTLSListener(config));
                    break;
                default:
                    throw new IllegalArgumentException("unsupported listener: " + config.url);
            }
        }
        return server;
    }

    @Override
    public void setRepositoryHandler(RepositoryHandler handler) {
        // The repository handler is wrapped once, so all listeners share one RequestHandlerImpl.
        setRequestHandler(new RequestHandlerImpl(handler));
    }

    @Override
    public void setRequestHandler(DoipRequestHandler requestHandler) {
        for (DoipListener listener : listeners)
            listener.setRequestHandler(requestHandler);
    }

    /** Starts every listener; on a failure the ones already started are stopped. */
    @Override
    public void start() throws InterruptedException {
        try {
            for (DoipListener listener : listeners)
                listener.start();
        } catch (RuntimeException | InterruptedException e) {
            // stop is applied to every listener, including ones that never started.
            // NettyDoipListener.stop skips a null channel or group, so unstarted netty listeners
            // pass through it.
            stop();
            throw e;
        }
    }

    @Override
    public void stop() {
        for (DoipListener listener : listeners)
            listener.stop();
    }
}
