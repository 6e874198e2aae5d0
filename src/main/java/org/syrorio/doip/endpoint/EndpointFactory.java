package org.syrorio.doip.endpoint;

import org.syrorio.doip.endpoint.client.DoipClientChannel;
import org.syrorio.doip.endpoint.client.NettyDoipTCPClientChannel;
import org.syrorio.doip.endpoint.client.NettyDoipTLSClientChannel;
import org.syrorio.doip.endpoint.client.NettyDoipUDPClientChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The client channel for each URL scheme. tcp, udp and tls are built in (a new channel for each
 * connect); other schemes (e.g. udpdogp) are registered as an instance, which is used as registered.
 */
public class EndpointFactory {
    /**
     * Each lookup of a built-in scheme builds a new channel from its supplier.
     */
    static final Map<String, Supplier<DoipClientChannel>> BUILT_IN = Map.of(
            "tcp", NettyDoipTCPClientChannel::new,
            "udp", NettyDoipUDPClientChannel::new,
            "tls", NettyDoipTLSClientChannel::new);
    static final Map<String, DoipClientChannel> REGISTERED = new ConcurrentHashMap<>();

    /**
     * A registered channel wins over a built-in one of the same scheme. The same instance is
     * returned on every lookup, so all clients of that scheme share it.
     */
    public static void addClientChannel(String scheme, DoipClientChannel channel) {
        REGISTERED.put(scheme, channel);
    }

    /** The channel for scheme, or null when none is known. */
    public static DoipClientChannel getClientChannel(String scheme) {
        DoipClientChannel channel = REGISTERED.get(scheme);
        if (channel != null) return channel;
        Supplier<DoipClientChannel> builtIn = BUILT_IN.get(scheme);
        return builtIn == null ? null : builtIn.get();
    }
}
