/*
 * Serves the TCP listener's pipeline over TLS. start builds a server SslContext from the JKS
 * keystore whose path and password GlobalCertifications holds, then runs the parent start. Each
 * accepted channel then gets a TLS handler placed ahead of the parent's stages.
 */
package org.syrorio.doip.endpoint.server;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import org.syrorio.doip.core.crypto.GlobalCertifications;

import javax.net.ssl.KeyManagerFactory;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** Listens on tls://host:port with the key of the keystore GlobalCertifications loaded last. */
public class NettyDoipTLSListener extends NettyDoipTCPListener {
    SslContext sslContext;

    public NettyDoipTLSListener(DoipListenerConfig config) {
        super(config);
    }

    @Override
    public void start() throws InterruptedException {
        try {
            // Built before super.start, so addStages, which runs for each accepted channel, never
            // sees a null context; any loading failure becomes an IllegalStateException that names
            // the listener URL.
            sslContext = loadSslContext();
        } catch (Exception e) {
            throw new IllegalStateException("TLS listener " + config.url + ": " + e, e);
        }
        super.start();
    }

    @Override
    protected void addStages(SocketChannel ch) throws Exception {
        // Added first, so every later stage reads decrypted bytes and writes through the
        // encryption.
        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
        super.addStages(ch);
    }

    static SslContext loadSslContext() throws Exception {
        if (GlobalCertifications.jksPath == null) throw new IllegalStateException("no keystore loaded (GlobalCertifications.loadKeysFromJKS)");
        char[] password = GlobalCertifications.jksPassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(GlobalCertifications.jksPath)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The keystore password also unlocks the key entries, so a key stored under a different
        // password fails here.
        kmf.init(ks, password);
        return SslContextBuilder.forServer(kmf).build();
    }
}
