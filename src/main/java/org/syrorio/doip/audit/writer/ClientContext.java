/*
 * Gives audit code the client and server addresses and identifiers for a connection that this side
 * opened as the client.
 */
package org.syrorio.doip.audit.writer;

import io.netty.channel.Channel;

import org.syrorio.doip.audit.client.DoIdWrapper;

public class ClientContext extends EndpointContext {
    private final Channel channel;
    private final DoIdWrapper serverDoid;
    private final DoIdWrapper clientDoid;

    public ClientContext(DoIdWrapper clientDoid, DoIdWrapper serverDoid, Channel channel) {
        this.channel = channel;
        this.serverDoid = serverDoid;
        this.clientDoid = clientDoid;
    }

    /**
     * The client is this end of the channel, so its IP comes from the local address; the server IP
     * comes from the remote address. Any failure, including a null channel, yields null.
     */
    @Override
    public String getClientIP() {
        try {
            return extractIP(channel.localAddress());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getClientDoId() {
        if (clientDoid != null) return clientDoid.getDoId();
        else return null;
    }

    @Override
    public String getServerIP() {
        try {
            return extractIP(channel.remoteAddress());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getServerDoId() {
        if (serverDoid != null) return serverDoid.getDoId();
        else return null;
    }
}
