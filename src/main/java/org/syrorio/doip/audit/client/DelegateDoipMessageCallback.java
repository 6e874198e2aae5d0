/*
 * Follows delegation replies: when a DOIP response says DelegateRequired and names a port, the
 * original message is resent to an address built from that reply, with this same callback attached
 * so further delegations are followed in turn. Any other response, or a delegation reply without a
 * port, goes straight to the original callback.
 */
package org.syrorio.doip.audit.client;

import java.net.URI;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class DelegateDoipMessageCallback implements DoipMessageCallback {
    private final AuditDoaClient auditDoaClient;
    private final DoipMessageCallback originalCallback;
    DoipMessage originalMessage;
    AuditDoipClient previousClient;

    public DelegateDoipMessageCallback(AuditDoaClient auditDoaClient, AuditDoipClient previousClient, DoipMessageCallback doipMessageCallback, DoipMessage originalMessage) {
        this.auditDoaClient = auditDoaClient;
        this.originalCallback = doipMessageCallback;
        this.originalMessage = originalMessage;
        this.previousClient = previousClient;
    }

    @Override
    public void onResult(DoipMessage msg) {
        if (msg.header.parameters.response == DoipResponseCode.DelegateRequired) {
            try {
                if (msg.header.parameters.attributes.has("port")) {
                    int port = msg.header.parameters.attributes.get("port").getAsInt();
                    URI uri = new URI(previousClient.serverURL);
                    String host = uri.getHost();
                    if (msg.header.parameters.attributes.has("host")) {
                        host = msg.header.parameters.attributes.get("host").getAsString();
                    }
                    String newAddress = String.format("%s://%s:%d", uri.getScheme(), host, port);
                    String version = ClientConfig.DEFAULT_PROTOCOL_VERSION;
                    if (msg.header.parameters.attributes.has("version")) {
                        version = msg.header.parameters.attributes.get("version").getAsString();
                    }
                    String repoID = previousClient.getServerRepoId();
                    if (msg.header.parameters.attributes.has("repoID")) {
                        repoID = msg.header.parameters.attributes.get("repoID").getAsString();
                    }

                    AuditDoipClient client = auditDoaClient.getClientByUrl(repoID, newAddress, version);
                    // Updating previousClient makes a second delegation resolve relative to the
                    // server that issued it, not the first one.
                    previousClient = client;
                    client.sendRawMessage(originalMessage, this);
                } else originalCallback.onResult(msg);
            } catch (Exception e) {
                e.printStackTrace();
                originalCallback.onResult(msg);
            }
        } else originalCallback.onResult(msg);
    }
}
