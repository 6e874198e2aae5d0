/*
 * Wraps a DoipClientImpl shared through a static pool keyed by URL and protocol version, so
 * wrappers connecting to the same endpoint reuse one underlying client. connect must run first: it
 * picks or creates the shared client and connects it only when it is new or no longer connected.
 * All other operations are forwarded unchanged to that client. close only drops this wrapper's
 * reference and leaves the pooled client in the map for other users.
 */
package org.syrorio.doip.audit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class PooledDoipClient implements DoipClient {
    /**
     * Static, so the pool is shared across all instances. connect also locks it, so the lookup and
     * insert for a key run as one step.
     */
    static Map<String, DoipClientImpl> pooled = new ConcurrentHashMap<>();
    DoipClientImpl client;

    @Override
    public void hello(String targetDoId, DoipMessageCallback cb) {
        client.hello(targetDoId, cb);
    }

    @Override
    public void listOperations(String targetDoId, DoipMessageCallback cb) {
        client.listOperations(targetDoId, cb);
    }

    @Override
    public void retrieve(String objectIdentifier, String elementIdentifier, boolean includeElementData, DoipMessageCallback cb) {
        client.retrieve(objectIdentifier, elementIdentifier, includeElementData, cb);
    }

    @Override
    public void create(String targetDoipService, DigitalObject digitalObject, DoipMessageCallback cb) {
        client.create(targetDoipService, digitalObject, cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        client.update(digitalObject, cb);
    }

    @Override
    public void delete(String targetDoId, DoipMessageCallback cb) {
        client.delete(targetDoId, cb);
    }

    @Override
    public void search(String targetDoipService, SearchParameter searchParameter, DoipMessageCallback cb) {
        client.search(targetDoipService, searchParameter, cb);
    }

    @Override
    public void sendRawMessage(DoipMessage request, DoipMessageCallback cb) {
        client.sendRawMessage(request, cb);
    }

    @Override
    public void close() {
        // The pooled client is left untouched. Afterwards isConnected reports false, and the
        // forwarding methods have no client to call until connect runs again.
        client = null;
    }

    @Override
    public void connect(ClientConfig config) {
        // For example, url "u" with protocol version "v" gives key "u--v"; the same url with
        // another version gets a separate client.
        String key = config.url + "--" + config.protocolVersion;
        boolean needConnect = false;
        synchronized (pooled) {
            if (pooled.containsKey(key)) {
                client = pooled.get(key);
                if (!client.isConnected())
                    needConnect = true;
            } else {
                client = new DoipClientImpl();
                pooled.put(key, client);
                needConnect = true;
            }
        }
        // The connection attempt runs after the lock is released, so a slow connect does not hold
        // up other threads looking up the pool.
        if (needConnect)
            client.connect(config);
    }

    @Override
    public void reconnect() throws DoipConnectException {
        client.reconnect();
    }

    @Override
    public String getRepoUrl() {
        return client.getRepoUrl();
    }

    @Override
    public String getRecipientID() {
        return client.getRecipientID();
    }

    @Override
    public void setRecipientID(String recipientID) {
        client.setRecipientID(recipientID);
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }
}
