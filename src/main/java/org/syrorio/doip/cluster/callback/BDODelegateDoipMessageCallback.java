/*
 * Follows DelegateRequired replies. When such a reply carries a "port" attribute, a new address is
 * built from the previous client's scheme and host (or a "host" attribute) plus that port. A
 * cached client for it resends the original message with this same object as callback, so chains
 * of delegation are followed hop by hop. Any other reply goes to the wrapped callback. Every reply
 * first updates reconnect bookkeeping for the client that produced it.
 */
package org.syrorio.doip.cluster.callback;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.cluster.util.ConnectionUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class BDODelegateDoipMessageCallback implements DoipMessageCallback {
    static Logger LOGGER = LogManager.getLogger(BDODelegateDoipMessageCallback.class);
    AuditDoipClient previousClient;
    DoipMessage originalMessage;
    private final DoipMessageCallback originalCallback;

    public BDODelegateDoipMessageCallback(AuditDoipClient previousClient, DoipMessageCallback doipMessageCallback,
            DoipMessage originalMessage) {
        this.previousClient = previousClient;
        this.originalCallback = doipMessageCallback;
        this.originalMessage = originalMessage;

    }

    @Override
    public void onResult(DoipMessage msg) {
        logDoipMsgInfo(msg);
        if (msg.header.parameters.response == DoipResponseCode.DelegateRequired) {
            try {
                if (msg.header.parameters.attributes.has("port")) {
                    int port = msg.header.parameters.attributes.get("port").getAsInt();
                    URI uri = new URI(previousClient.getRepoUrl());
                    String host = uri.getHost();
                    if (msg.header.parameters.attributes.has("host")) {
                        host = msg.header.parameters.attributes.get("host").getAsString();
                    }
                    String newAddress = String.format("%s://%s:%d", uri.getScheme(), host, port);
                    String version = ClientConfig.DEFAULT_PROTOCOL_VERSION;
                    if (msg.header.parameters.attributes.has("version")) {
                        version = msg.header.parameters.attributes.get("version").getAsString();
                    }
                    LOGGER.info("recv delegate:" + newAddress + " previousRepo:" + previousClient.getRepoUrl());
                    AuditDoipClient client = AuditDoipClientCacheUtil.getFastClientByUrl(previousClient.getRepoUrl(),
                            newAddress, version);
                    // Replacing previousClient means the next reply's reconnect bookkeeping, and
                    // any further delegation, start from the delegated-to client.
                    previousClient = client;
                    client.sendRawMessage(originalMessage, BDODelegateDoipMessageCallback.this);
                }
            } catch (Exception e) {
                // A malformed URI or a failure getting the client hands the DelegateRequired reply
                // itself to the wrapped callback.
                e.printStackTrace();
                originalCallback.onResult(msg);
            }
        } else {
            originalCallback.onResult(msg);
        }
    }

    /**
     * A local timeout message pushes a reconnect request for the client that produced it; any
     * other reply pops one. Exceptions are printed and swallowed so that bookkeeping cannot stop
     * reply handling.
     */
    public void logDoipMsgInfo(DoipMessage msg) {
        try {
            if (!DoipMessageFactory.isLocalTimeoutMessage(msg)) {
                ConnectionUtil.popReconnectRequest(previousClient);
            } else {
                ConnectionUtil.pushReconnectRequest(previousClient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
