/*
 * Routes DOIP operations to the repository that hosts an identifier: the identifier is resolved
 * through an AuditIrpClient, the record is narrowed to one with address, version and doId, and a
 * per-repository AuditDoipClient is reused from a cache or newly connected. Each operation wraps
 * the caller's callback in a DelegateDoipMessageCallback with this object and the chosen client.
 * When no repository is found, that wrapper gets a connect-failed reply carrying the request ID
 * and nothing is sent. The DoipClient connection methods do nothing here, since connections are
 * held per repository.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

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

//Resolve + Connect + forward
public class AuditDoaClient implements DoipClient {
  private final String clientDoid;
  private final AuditConfig auditConfig;
  private final DoipMessageSigner signer;
  /**
   * Resolves identifiers to records; its audit config is shared by every AuditDoipClient this
   * object creates.
   */
  AuditIrpClient irsClient;
  /**
   * Open clients keyed by the repository doId from the resolved record, filled only by
   * convertDoidToRepoInternal.
   */
  Map<String, AuditDoipClient> doipConnections;
  /**
   * Clients keyed by repository address; written by convertDoidToRepoInternal and getClientByUrl,
   * read only by getClientByUrl.
   */
  Map<String, AuditDoipClient> addressToClient;
  Map<String, String> repoIDToUrl;

  public AuditDoaClient(String clientDoid, EndpointConfig config, DoipMessageSigner signer) {
    this.irsClient = new AuditIrpClient(config);
    this.doipConnections = new ConcurrentHashMap<>();
    this.addressToClient = new ConcurrentHashMap<>();
    this.repoIDToUrl = new ConcurrentHashMap<>();
    this.clientDoid = clientDoid;
    // Read once here, so every client created later uses the config returned at construction.
    auditConfig = irsClient.getAuditConfig();
    this.signer = signer;
  }

  /**
   * Routes by the given repoId, not by the id inside the message, and sends through sendMessage.
   */
  public void sendRawMessageToRepo(String repoId, DoipMessage msg,
      DoipMessageCallback doipMessageCallback) {
    // A null result from convertDoidToRepo is answered with a connect-failed reply.
    AuditDoipClient client = convertDoidToRepo(repoId);
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  /**
   * Like every operation below, resolution runs on the calling thread before the request is built;
   * the callback then gets either the repository's reply via the delegate or a connect-failed
   * reply.
   */
  public void hello(String doid, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    // The request is built even when no client was found, so its request ID can label the
    // connect-failed reply.
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, BasicOperations.Hello.getName())
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  /**
   * Narrows the resolved record to a repository record: one marked DDO or already holding address
   * and version is used as is; one with repoId and appendixes uses the appendix stored under its
   * own repoId, e.g. {repoId: r, appendixes: {r: {...}}} yields the inner object for r; one with
   * only repoId is resolved again as that repository. Any other shape, or a record lacking
   * address, version or doId, makes the getAsString calls below throw, which convertDoidToRepo
   * treats as a failure.
   */
  public AuditDoipClient convertDoidToRepoInternal(String doid) throws Exception {
    StateInfoBase content = irsClient.resolve(doid);
    JsonObject jo = content.handleValues;
    if (jo.has("bdwType") && jo.get("bdwType").getAsString().equals("DDO")) {
      // already a DDO record, use it as is
    } else if (jo.has("address") && jo.has("version")) {
      // already a repository record, use it as is
    } else if (jo.has("repoId") && jo.has("appendixes")) {
      String repoId = jo.get("repoId").getAsString();
      JsonObject appendixes = jo.get("appendixes").getAsJsonObject();
      jo = appendixes.get(repoId).getAsJsonObject();
    } else if (jo.has("repoId")) {
      StateInfoBase stateInfoBase = irsClient.resolve(jo.get("repoId").getAsString());
      jo = stateInfoBase.handleValues;
    }
    String url = jo.get("address").getAsString();
    String version = jo.get("version").getAsString();
    String repoID = jo.get("doId").getAsString();
    // Cache hit by repository doId: a dropped connection is reconnected before reuse and no new
    // client is created.
    if (doipConnections.containsKey(repoID)) {
      AuditDoipClient ret = doipConnections.get(repoID);
      if (!ret.isConnected())
        ret.reconnect();
      return ret;
    }
    // A new connection is registered under both the repository doId and its address, so
    // getClientByUrl can find it too.
    AuditDoipClient doipClient = new AuditDoipClient(auditConfig, clientDoid, signer);
    doipClient.connect(repoID, ClientConfig.fromUrl(url, version));
    doipConnections.put(repoID, doipClient);
    addressToClient.put(url, doipClient);
    return doipClient;
  }

  /**
   * Retries on ever shorter prefixes, dropping the part after the last '/' after each failure: for
   * "a/b/c" it tries a/b/c, then a/b, then a, and a failure on a returns null. The counter ends
   * the loop after twelve failed attempts even if slashes remain; a null from the internal call
   * counts as a failure.
   */
  public AuditDoipClient convertDoidToRepo(String doid) {
    AuditDoipClient ret = null;
    int i = 0;
    while (ret == null) {
      try {
        ret = convertDoidToRepoInternal(doid);
        if (ret == null) {
          int lastPos = doid.lastIndexOf("/");
          if (lastPos == -1) {
            return null;
          }
          doid = doid.substring(0, lastPos);
        }
      } catch (Exception e) {
        int lastPos = doid.lastIndexOf("/");
        if (lastPos == -1) {
          return null;
        }
        doid = doid.substring(0, lastPos);
      }
      if (ret != null) {
        return ret;
      }
      if (i++ > 10) {
        break;
      }
    }
    return null;
  }

  public void listOperations(String doid, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, BasicOperations.ListOps.getName())
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void retrieve(String doid, String element, boolean includeElementData,
      DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, BasicOperations.Retrieve.getName())
            .create();
    // The element attribute is added only when non-null and includeElementData only when true, so
    // both may be absent.
    if (element != null)
      msg.header.parameters.addAttribute("element", element);
    if (includeElementData)
      msg.header.parameters.addAttribute("includeElementData", "true");
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void create(String doipService, DigitalObject digitalObject,
      DoipMessageCallback doipMessageCallback) {
    // Routes by the service identifier, not by the object's id; the object travels as the request
    // body.
    AuditDoipClient client = convertDoidToRepo(doipService);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doipService, BasicOperations.Create.getName())
            .setBody(digitalObject).create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void update(DigitalObject digitalObject, DoipMessageCallback doipMessageCallback) {
    // Routes by the object's own id, so digitalObject must not be null.
    AuditDoipClient client = convertDoidToRepo(digitalObject.id);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(digitalObject.id, BasicOperations.Update.getName())
            .setBody(digitalObject).create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void delete(String doid, DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, BasicOperations.Delete.getName())
            .create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void search(String doid, SearchParameter sp,
      DoipMessageCallback doipMessageCallback) {
    AuditDoipClient client = convertDoidToRepo(doid);
    // sp is dereferenced for all four attributes, so it must not be null.
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder().createRequest(doid, BasicOperations.Search.getName())
            .addAttributes("query", sp.query).addAttributes("pageNum", sp.pageNum)
            .addAttributes("pageSize", sp.pageSize).addAttributes("type", sp.type).create();
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, msg);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(msg.requestID));
    else
      client.sendMessage(msg, delegateDoipMessageCallback);
  }

  public void close() {
  }

  @Override
  public void connect(ClientConfig clientConfig) {
    // nothing to do.
  }

  @Override
  public void reconnect() throws DoipConnectException {
    // nothing to do.
  }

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
  public void sendRawMessage(DoipMessage doipMessage, DoipMessageCallback doipMessageCallback) {
    // Routes by the id in the message header and forwards through the client's sendRawMessage
    // instead of sendMessage.
    AuditDoipClient client = convertDoidToRepo(doipMessage.header.parameters.id);
    DelegateDoipMessageCallback delegateDoipMessageCallback =
        new DelegateDoipMessageCallback(this, client, doipMessageCallback, doipMessage);
    if (client == null)
      delegateDoipMessageCallback.onResult(DoipMessageFactory.createConnectFailedResponse(doipMessage.requestID));
    else
      client.sendRawMessage(doipMessage, delegateDoipMessageCallback);
  }

  @Override
  public DoipMessage sendRawMessageSync(DoipMessage doipMessage, long timeout) {
    // A one-element array holds the reply and also serves as the monitor the caller waits on.
    DoipMessage[] result = new DoipMessage[1];
    DoipMessageCallback callback = new DoipMessageCallback() {
      @Override
      public void onResult(DoipMessage msg) {
        result[0] = msg;
        synchronized (result) {
          result.notify();
        }
      }
    };
    sendRawMessage(doipMessage, callback);
    synchronized (result) {
      try {
        // Checking under the monitor means a reply delivered during sendRawMessage skips the wait,
        // and a later one can only notify after wait releases the lock; a timeout of 0 waits
        // without limit, as Object.wait does.
        if (result[0] == null) result.wait(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (result[0] != null) {
      return result[0];
    }
    // Reached on timeout or interrupt with no reply; a reply arriving afterwards is stored in the
    // array but never returned.
    return DoipMessageFactory.createTimeoutResponse(doipMessage.requestID, "[AuditDoaClient.sendMessageSync]");
  }

  @Override
  public boolean isConnected() {
    // Reports true regardless of the state of any per-repository client.
    return true;
  }

  /**
   * Looks up or connects by address alone: repoID is used only for a new connection, a cached
   * client is returned without checking isConnected, and new clients are not added to
   * doipConnections.
   */
  public AuditDoipClient getClientByUrl(String repoID, String address, String version) {
    if (addressToClient.containsKey(address)) {
      return addressToClient.get(address);
    }
    AuditDoipClient doipClient = new AuditDoipClient(auditConfig, clientDoid, signer);
    doipClient.connect(repoID, ClientConfig.fromUrl(address, version));
    addressToClient.put(address, doipClient);
    return doipClient;
  }
}
