package org.syrorio.doip.audit.client;

import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.endpoint.client.NettyDoipTCPClientChannel;

/** A DOIP TCP client connection whose every exchange is audit-logged by an AuditDoipClientHandler. */
public class AuditDoipTCPClientChannel extends NettyDoipTCPClientChannel {
    public AuditDoipTCPClientChannel(AuditConfig config, DoIdWrapper client, DoIdWrapper server) {
        // Each channel gets its own handler, and with it its own log pool and DOID pair.
        super(new AuditDoipClientHandler(client, server, config));
    }
}
