/*
 * Declares an asynchronous DOIP client: each operation takes a callback that receives the reply
 * message. The default connect and send methods funnel into connect(ClientConfig) and the send
 * methods. The sync variants block on a CompletableFuture that the callback completes, and
 * substitute a timeout response when no reply arrives in time.
 */
package org.syrorio.doip.endpoint.client;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public interface DoipClient {
    /**
     * The wait used by sendMessageSync, in milliseconds (five seconds).
     */
    long DEFAULT_SYNC_TIMEOUT_MS = 5000;

    void hello(String targetDoId, DoipMessageCallback cb);

    void listOperations(String targetDoId, DoipMessageCallback cb);

    void retrieve(String objectIdentifier, String elementIdentifier, boolean includeElementData, DoipMessageCallback cb);

    void create(String targetDoipService, DigitalObject digitalObject, DoipMessageCallback cb);

    void update(DigitalObject digitalObject, DoipMessageCallback cb);

    void delete(String targetDoId, DoipMessageCallback cb);

    void search(String targetDoipService, SearchParameter searchParameter, DoipMessageCallback cb);

    void sendRawMessage(DoipMessage request, DoipMessageCallback cb);

    void close();

    void connect(ClientConfig config);

    default void connect(String url) {
        connect(ClientConfig.fromUrl(url));
    }

    void reconnect() throws DoipConnectException;

    String getRepoUrl();

    String getRecipientID();

    void setRecipientID(String recipientID);

    boolean isConnected();

    default void sendMessage(DoipMessage request, DoipMessageCallback cb) {
        sendRawMessage(request, cb);
    }

    default DoipMessage sendMessageSync(DoipMessage request) {
        CompletableFuture<DoipMessage> result = new CompletableFuture<>();
        // The callback completes the future with the reply; any later completion is ignored.
        sendMessage(request, result::complete);
        return waitFor(result, request, DEFAULT_SYNC_TIMEOUT_MS);
    }

    default DoipMessage sendRawMessageSync(DoipMessage request, long timeoutMs) {
        CompletableFuture<DoipMessage> result = new CompletableFuture<>();
        sendRawMessage(request, result::complete);
        return waitFor(result, request, timeoutMs);
    }

    private static DoipMessage waitFor(CompletableFuture<DoipMessage> result, DoipMessage request, long timeoutMs) {
        try {
            return result.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or a failure all become one timeout response keyed by the
            // request's requestID, so callers never see an exception here; with 5000 ms and no
            // reply, the caller gets that response after about five seconds.
            return DoipMessageFactory.createTimeoutResponse(request.requestID, "[DoipClient.sync]");
        }
    }
}
