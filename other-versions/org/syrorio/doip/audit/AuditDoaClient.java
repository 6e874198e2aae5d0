/*
 * Routes DOIP operations to the repository that serves each target identifier. Every operation
 * first resolves its doid through the IRP client into a repository address, version and doId,
 * reusing a cached AuditDoipClient when one exists for that repository. It then builds the request
 * and wraps the caller's callback in a DelegateDoipMessageCallback that also holds this router,
 * the chosen client and the request. If no client could be obtained, a connect-failed response for
 * the request's ID goes through the delegate instead of being sent. The connection maps are
 * concurrent because any caller thread may trigger resolution.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.client.DelegateDoipMessageCallback;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class AuditDoaClient implements DoipClient {
  private final String clientDoid;
  AuditIrpClient irsClient;
  /**
   * Repository clients keyed by the repository doId read from the resolved record; lookups for
   * different doids served by one repository share one entry.
   */
  Map<String, AuditDoipClient> doipConnections;
  /**
   * Clients keyed by repository address; filled both by resolution and by getClientByUrl, so each
   * path can reuse a client the other created.
   */
  Map<String, AuditDoipClient> addressToClient;
  Map<String, String> repoIDToUrl;
  private final AuditConfig auditConfig;
  private final DoipMessageSigner signer;
  /**
   * The audit configuration comes from the IRP client, so every repository client created here
   * shares that single configuration.
   */
  public AuditDoaClient(String clientDoid, EndpointConfig config, DoipMessageSigner signer) {
    irsClient = new AuditIrpClient(config);
    doipConnections = new ConcurrentHashMap<>();
    addressToClient=new ConcurrentHashMap<>();
    repoIDToUrl = new ConcurrentHashMap<>();
    this.clientDoid=clientDoid;
    auditConfig = irsClient.getAuditConfig();
    this.signer=signer;
  }


  @Override
  public void close() {

  }

  @Override
  public void connect(ClientConfig clientConfig) {

  }

  @Override
  public void reconnect() throws DoipConnectException {

  }
  
  @Override
  public String getRepoUrl() {
    return null;
  }

  @Override
  public String getRecipientID() {
    return null;
  }

  @Override
  public void setRecipientID(String s) {
    
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public void hello(String doid, DoipMessageCallback doipMessageCallback) {
    // Resolution runs before the request is built, so a failed lookup still yields a request ID
    // for the connect-failed reply.
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doid, BasicOperations.Hello.getName()).create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    // A null client means resolution or connection setup threw; the caller still gets exactly one
    // reply, routed through the delegate.
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }
  /**
   * Resolves doid to a connected repository client, or null on any failure. Example: handleValues
   * {"repoInfo":"{\"address\":\"A\",\"version\":\"V\",\"doId\":\"R\"}"} unwraps to address A,
   * version V, repository R; if R is cached it is returned, reconnecting first when its channel is
   * down, otherwise a new client is connected to A and stored under R and A.
   */
  private AuditDoipClient convertDoidToRepo(String doid) {
    try {
      StateInfoBase content = irsClient.resolve(doid);
      JsonObject jo = content.handleValues;
      // The repoInfo value is itself a JSON text, so it is parsed and replaces the outer record;
      // without that key the fields are read from handleValues directly.
      if (jo.has("repoInfo")) {
        jo = JsonParser.parseString(jo.get("repoInfo").getAsString()).getAsJsonObject();
      }
      // A missing address, version or doId field makes get return null and getAsString throw,
      // which lands in the catch below and yields null.
      String url = jo.get("address").getAsString();
      String version = jo.get("version").getAsString();
      String repoID = jo.get("doId").getAsString();
      if (doipConnections.containsKey(repoID)) {
        AuditDoipClient ret = doipConnections.get(repoID);
        if (!ret.isConnected()) ret.reconnect();
        return ret;
      }
      // Each new repository client is signed with this router's own client doid and signer.
      AuditDoipClient doipClient = new AuditDoipClient(auditConfig, clientDoid,signer);
      doipClient.connect(repoID, ClientConfig.fromUrl(url, version));
      doipConnections.put(repoID, doipClient);
      addressToClient.put(url, doipClient);
      return doipClient;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  @Override
  public void listOperations(String doid, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doid, BasicOperations.ListOps.getName()).create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void retrieve(String doid, String element, boolean includeElementData,
      DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client =convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doid, BasicOperations.Retrieve.getName()).create();
    // Both attributes are optional: element is added only when non-null, includeElementData only
    // when true.
    if (element != null) {
      msg.header.parameters.addAttribute("element", element);
    }
    if (includeElementData) {
      msg.header.parameters.addAttribute("includeElementData", "true");
    }
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void create(String doipService, DigitalObject digitalObject,
      DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client= convertDoidToRepo(doipService);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doipService, BasicOperations.Create.getName()).setBody(digitalObject)
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void update(DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {
    // Updates are routed by the object's own id, so that id must resolve to the repository holding
    // the object.
    AuditDoipClient client = convertDoidToRepo(digitalObject.id);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(digitalObject.id, BasicOperations.Update.getName())
            .setBody(digitalObject)
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void delete(String doid, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doid, BasicOperations.Delete.getName())
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void search(String doid, SearchParameter sp, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    // All four search parameters are copied into request attributes as they stand, with no
    // defaults applied here.
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(doid, BasicOperations.Search.getName())
            .addAttributes("query", sp.query)
            .addAttributes("pageNum", sp.pageNum)
            .addAttributes("pageSize", sp.pageSize)
            .addAttributes("type", sp.type)
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  @Override
  public void sendRawMessage(DoipMessage doipMessage, DoipMessageCallback doipMessageCallback) {
    // A raw message is routed by the id in its header parameters, so that field must be set before
    // calling.
    AuditDoipClient client = convertDoidToRepo(doipMessage.header.parameters.id);
    DelegateDoipMessageCallback delegateDoipMessageCallback=new DelegateDoipMessageCallback(
        this,client, doipMessageCallback,  doipMessage);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(doipMessage.requestID));
    else
      client.sendRawMessage(doipMessage, delegateDoipMessageCallback);
  }

  @Override
  public DoipMessage sendRawMessageSync(DoipMessage networkMsg, long timeout) {
    // The one-slot array is both the result holder the callback can write and the monitor both
    // threads synchronize on.
    final DoipMessage result[] = {null};
    DoipMessageCallback callback =
        new DoipMessageCallback() {
          @Override
          public void onResult(DoipMessage msg) {
            result[0] = msg;
            synchronized (result) {
              result.notify();
            }
          }
        };
    sendRawMessage(networkMsg, callback);
    synchronized (result) {
      try {
        // The wait is skipped when the reply already arrived, for instance a connect-failed reply
        // delivered during sendRawMessage; timeout is in milliseconds.
        if (result[0] == null) result.wait(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if (result[0] != null) return result[0];
    // Reached when no reply came within timeout or the wait was interrupted; the timeout response
    // reuses the request's ID so callers can match it.
    return DoipMessageFactory.createTimeoutResponse(networkMsg.requestID);
  }

  /**
   * Looks up a client by address only; a cached client is returned even if repoID or version
   * differ, and new clients are not added to doipConnections.
   */
  public AuditDoipClient getClientByUrl(String repoID, String address, String version) {
    if(addressToClient.containsKey(address)){
      return addressToClient.get(address);
    }
    AuditDoipClient doipClient = new AuditDoipClient(auditConfig, clientDoid,signer);
    doipClient.connect(repoID,ClientConfig.fromUrl(address, version));
    addressToClient.put(address,doipClient);
    return doipClient;
  }

}
