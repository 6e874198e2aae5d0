/*
 * Puts a TLS client stage at the front of the pipeline and then adds the stages inherited from the
 * TCP client channel, so all DOIP traffic passes through TLS.
 */
package org.syrorio.doip.endpoint.client;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

/** A DOIP client connection over TLS (tls://host:port). It trusts any server certificate. */
public class NettyDoipTLSClientChannel extends NettyDoipTCPClientChannel {
    @Override
    protected void addStages(SocketChannel ch) throws Exception {
        // The URL's host and port are given to the TLS engine as the peer.
        ch.pipeline().addLast(SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build()
                .newHandler(ch.alloc(), uri.getHost(), uri.getPort()));
        // This runs after the SSL handler is added, so the inherited stages sit behind it and see
        // only decrypted bytes.
        super.addStages(ch);
    }
}
