/*
 * Builds a request for each DOIP operation and sends it through sendMessage, which stamps the
 * configured recipientID and hands the message to a channel chosen by URL scheme. connect must run
 * before any send: it stores serverURL, closes any previous channel and asks EndpointFactory for a
 * new one. Until that channel reports itself connected, every send answers its callback at once
 * with a connect-failed response. reconnect reuses the stored URL and turns a failed connect into
 * a DoipConnectException.
 */
package org.syrorio.doip.endpoint.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.EndpointFactory;

import java.net.URI;

/**
 * A DoipClient over the channel that EndpointFactory gives for the URL's scheme. Every operation
 * builds a request and goes through sendMessage, so a subclass can route them all by overriding it.
 */
public class DoipClientImpl implements DoipClient {
    static Logger LOGGER = LogManager.getLogger(DoipClientImpl.class);

    protected DoipClientChannel doipChannel;
    protected String serverURL;
    protected String recipientID;

    /**
     * Starts a request aimed at id with the operation's wire name; callers add attributes or a
     * body before calling create().
     */
    static DoipMessageFactory.DoipMessageBuilder request(String id, BasicOperations op) {
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, op.getName());
    }

    @Override
    public void hello(String targetDoId, DoipMessageCallback cb) {
        sendMessage(request(targetDoId, BasicOperations.Hello).create(), cb);
    }

    @Override
    public void listOperations(String targetDoId, DoipMessageCallback cb) {
        sendMessage(request(targetDoId, BasicOperations.ListOps).create(), cb);
    }

    @Override
    public void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb) {
        DoipMessageFactory.DoipMessageBuilder builder = request(id, BasicOperations.Retrieve);
        // Attributes are added only when asked for, so a plain retrieve carries neither element
        // nor includeElementData.
        if (element != null) builder.addAttributes("element", element);
        if (includeElementData) builder.addAttributes("includeElementData", "true");
        sendMessage(builder.create(), cb);
    }

    @Override
    public void create(String targetService, DigitalObject digitalObject, DoipMessageCallback cb) {
        sendMessage(request(targetService, BasicOperations.Create).setBody(digitalObject).create(), cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        // The target is the object's own id, so digitalObject.id must be set.
        sendMessage(request(digitalObject.id, BasicOperations.Update).setBody(digitalObject).create(), cb);
    }

    @Override
    public void delete(String id, DoipMessageCallback cb) {
        sendMessage(request(id, BasicOperations.Delete).create(), cb);
    }

    @Override
    public void search(String targetService, SearchParameter sp, DoipMessageCallback cb) {
        // sortFields are joined again with commas, so ["id:ASC","name:DESC"] becomes
        // "id:ASC,name:DESC" and an empty list sends an empty string; query, pageNum and pageSize
        // are sent on every search.
        DoipMessageFactory.DoipMessageBuilder builder = request(targetService, BasicOperations.Search)
                .addAttributes("query", sp.query).addAttributes("pageNum", sp.pageNum)
                .addAttributes("pageSize", sp.pageSize).addAttributes("sortFields", String.join(",", sp.sortFields));
        // type is left out when null; the default parameter sends "full".
        if (sp.type != null) builder.addAttributes("type", sp.type);
        sendMessage(builder.create(), cb);
    }

    /** Without a connection, cb gets a connect-failed response at once and nothing is sent. */
    @Override
    public void sendMessage(DoipMessage request, DoipMessageCallback cb) {
        if (!isConnected()) {
            LOGGER.warn("not connected to " + serverURL);
            // With a null callback the failure is only logged.
            if (cb != null) cb.onResult(DoipMessageFactory.createConnectFailedResponse(request.requestID));
            return;
        }
        // When set, the client-wide recipient overwrites the message's own, for every operation
        // including raw sends.
        if (recipientID != null) request.setRecipientID(recipientID);
        doipChannel.sendMessage(request, cb);
    }

    @Override
    public void sendRawMessage(DoipMessage request, DoipMessageCallback cb) {
        // Goes through sendMessage, so raw requests also get the connection check and the
        // recipientID.
        sendMessage(request, cb);
    }

    @Override
    public void close() {
        if (doipChannel != null) doipChannel.close();
    }

    /** Errors are logged, not thrown: isConnected tells whether it worked. */
    @Override
    public void connect(ClientConfig config) {
        serverURL = config.url;
        try {
            // Closes the old channel first, so a reconnect does not leave the previous connection
            // open.
            close();
            // URI.create throws on a malformed URL, and a URL without a scheme fails the lookup;
            // both end in the catch below.
            doipChannel = EndpointFactory.getClientChannel(URI.create(serverURL).getScheme());
            if (doipChannel == null) throw new DoipConnectException("no client channel for " + serverURL);
            doipChannel.connect(serverURL);
        } catch (Exception e) {
            // The failure is only logged; doipChannel is left null or unconnected, and isConnected
            // reports that.
            LOGGER.error("cannot connect to " + serverURL + ": " + e);
        }
    }

    @Override
    public void reconnect() throws DoipConnectException {
        // Requires an earlier connect, which sets serverURL even when that connect failed.
        if (serverURL == null) throw new DoipConnectException("target URL not set, use .connect(url) first");
        reconnect(serverURL);
    }

    public void reconnect(String url) throws DoipConnectException {
        connect(ClientConfig.fromUrl(url));
        // connect swallows its errors, so success is judged afterwards by isConnected.
        if (!isConnected()) throw new DoipConnectException("cannot connect to " + url);
    }

    @Override
    public String getRepoUrl() {
        return serverURL;
    }

    @Override
    public String getRecipientID() {
        return recipientID;
    }

    @Override
    public void setRecipientID(String recipientID) {
        this.recipientID = recipientID;
    }

    @Override
    public boolean isConnected() {
        // False before any connect and after a failed channel lookup, because doipChannel is then
        // null.
        return doipChannel != null && doipChannel.isConnected();
    }
}
