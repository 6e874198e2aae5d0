/*
 * Wraps each outgoing DOIP request so that, when its response arrives, the request and response
 * are handed to an audit log pool together with the client and server identifiers and the current
 * channel, and only then is the caller's callback run. The pool is built once per handler from the
 * audit config's writer, and the handler is marked sharable so one instance can serve several
 * pipelines.
 */
package org.syrorio.doip.audit.client;

import io.netty.channel.ChannelHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.ClientContext;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.client.NettyDoipClientHandler;

@ChannelHandler.Sharable
public class AuditDoipClientHandler extends NettyDoipClientHandler {
    static Logger LOGGER = LogManager.getLogger(AuditDoipClientHandler.class);

    private final DoIdWrapper clientDoId;
    private final DoIdWrapper serverDoId;

    AuditLogPool pool;

    public AuditDoipClientHandler(DoIdWrapper clientDoIdWrapper, DoIdWrapper serverDoIdWrapper, AuditConfig config) {
        pool = new AuditLogPool(config.createLogWriterInstance());
        this.clientDoId = clientDoIdWrapper;
        this.serverDoId = serverDoIdWrapper;
    }

    @Override
    public void sendMessage(DoipMessage request, DoipMessageCallback callback, int timeoutSeconds) {
        super.sendMessage(request, new DoipMessageCallback() {
            @Override
            public void onResult(DoipMessage msg) {
                ClientContext context = new ClientContext(clientDoId, serverDoId, channel);
                pool.extract(context, request, msg);
                // A null caller callback is allowed; the response is still audited before this
                // check.
                if (callback != null) callback.onResult(msg);
            }
        }, timeoutSeconds);
    }
}
