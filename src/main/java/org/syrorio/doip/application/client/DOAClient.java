/*
 * Maps a DOID to a DOIP client in two handle lookups, then turns DoipClient's callback-style
 * update and retrieve into blocking calls. Everything runs on the caller's thread, and the clients
 * map is a plain HashMap shared by every call on this instance.
 */
package org.syrorio.doip.application.client;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.core.model.handleRecord.HandleRecordBase;
import org.syrorio.doip.core.utils.GlobalConfigurations;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.irpClient.IrpClient;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/**
 * A digital-object access client: it resolves a DOID at the handle service (its record names the
 * repository, whose service record lists the listeners), connects to the repository's first listener
 * and sends the request there, waiting for the reply. One connection per repository URL is kept.
 */
public class DOAClient {
    static Logger logger = Logger.getLogger(DOAClient.class);
    /**
     * Applies only to each reply wait in await, not to resolving or connecting.
     */
    static final long TIMEOUT_MS = 5000;

    IrpClient irpClient;
    /**
     * Keyed by listener URL, so DOIDs held by the same repository reuse one connection.
     */
    Map<String, DoipClient> clients = new HashMap<>();

    DOAClient(IrpClient irpClient) {
        this.irpClient = irpClient;
    }

    /** A client of the handle service at GlobalConfigurations.LHS_Address, as it is set at this call. */
    public static DOAClient getDOAClientForTest() {
        return new DOAClient(new IrpClient(GlobalConfigurations.LHS_Address));
    }

    public DoipMessage update(DigitalObject digitalObject) throws Exception {
        DoipClient client = clientFor(digitalObject.id);
        return await(cb -> client.update(digitalObject, cb));
    }

    public DoipMessage retrieve(String id, String element, boolean includeElementData) throws Exception {
        DoipClient client = clientFor(id);
        return await(cb -> client.retrieve(id, element, includeElementData, cb));
    }

    DoipClient clientFor(String doid) throws Exception {
        HandleRecordBase doHR = irpClient.resolve(doid);
        // Checked first, so a record without this field fails with a clear message rather than a
        // null dereference.
        if (!doHR.handleValues.has("repository"))
            throw new IllegalStateException("the handle record of " + doid + " names no repository");
        String repoID = doHR.handleValues.get("repository").getAsString();
        HandleRecordBase repoHR = irpClient.resolve(repoID);
        DoipServiceInfo info = new Gson().fromJson(
                repoHR.handleValues.get(DoType.DOIPServiceInfo.getName()).getAsString(), DoipServiceInfo.class);
        // Only the first listener is used, and an empty listener list throws here.
        String url = info.listeners.get(0).url;
        DoipClient client = clients.get(url);
        // A cached client that has lost its connection is replaced with a new one, whose entry
        // overwrites the old one in the map.
        if (client == null || !client.isConnected()) {
            logger.info("connect to repository " + repoID + " at " + url);
            client = new DoipClientImpl();
            client.connect(url);
            clients.put(url, client);
        }
        return client;
    }

    static DoipMessage await(Consumer<DoipMessageCallback> send) throws Exception {
        CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
        // The callback completes the future from whatever thread delivers the reply, and a reply
        // that arrives before get is still returned.
        send.accept(reply::complete);
        // Throws TimeoutException if no reply arrives within 5000 ms.
        return reply.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
}
