/*
 * Drives one audited DOIP connection to a single repository over an AuditDoipTCPClientChannel.
 * Each operation builds a request and passes it to sendMessage, which stamps the recipient ID,
 * signs it when a signer is present and checks the signature of each reply, turning a failed check
 * into an Invalid response. The Sync variants block on a monitor for up to timeout milliseconds
 * and return a timeout response otherwise. serverURL and the channel form the connection state:
 * connect records the URL before opening, reconnect reuses or rebuilds the channel, and
 * disconnectAndSet clears it for the next reconnect. A timeout counter lets callers decide when to
 * reconnect.
 */
package org.syrorio.doip.audit.client;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientChannel;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class AuditDoipClient implements DoipClient {
  private final DoipMessageSigner doipMessageSigner;
  /**
   * Synchronous wait limit in milliseconds; ten seconds by default.
   */
  private long timeout = 10 * 1000;
  DoipClientChannel doipChannel;
  String recipientID;
  String serverURL = null;
  Logger logger = LogManager.getLogger(AuditDoipClient.class);
  AuditConfig auditConfig;
  /**
   * Passed by reference to every channel this client creates, so the doids set on these wrappers
   * are the ones the channel sees.
   */
  DoIdWrapper clientDoIdWrapper;
  //this indicates the DO repository the client operate on
  DoIdWrapper serverDoIdWrapper;
  boolean enableAutoDelegate = true;
  /** One reconnect at a time (the cluster's ConnectionUtil takes it around reconnect). */
  public final Semaphore rwLock = new Semaphore(1);
  /** Local timeouts not yet offset by replies. */
  final AtomicInteger timeoutCount = new AtomicInteger();

  /**
   * Clients built without a doid identify themselves as "unknown_client".
   */
  public AuditDoipClient(AuditConfig config, DoipMessageSigner signer) {
    this(config, "unknown_client", signer);
  }

  public AuditDoipClient(
      AuditConfig config, String clientDoid, DoipMessageSigner signer) {
    this.auditConfig = config;
    doipMessageSigner = signer;

    clientDoIdWrapper = new DoIdWrapper(clientDoid);
    // The server doid starts out null and is filled by connect(serverDoid, config) before the
    // channel is created.
    serverDoIdWrapper = new DoIdWrapper(null);

  }

  @Override
  public void hello(String id, DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Hello.getName()).create();
    sendMessage(msg, cb);
  }

  /**
   * helloSync and the other Sync methods share the request building of their callback forms and
   * block in sendMessageSync.
   */
  public DoipMessage helloSync(String id) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Hello.getName()).create();
    return sendMessageSync(msg);
  }

  @Override
  public void listOperations(String id, DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.ListOps.getName()).create();
    sendMessage(msg, cb);
  }

  public DoipMessage listOperationsSync(String id) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.ListOps.getName()).create();
    return sendMessageSync(msg);
  }

  @Override
  public void retrieve(String id, String element, boolean includeElementData,
      DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Retrieve.getName()).create();
    if (element != null)
      msg.header.parameters.addAttribute("element", element);
    if (includeElementData)
      msg.header.parameters.addAttribute("includeElementData", "true");
    sendMessage(msg, cb);
  }

  /**
   * Requires a channel, so call it after connect; the channel takes whole seconds, so 2500 ms
   * becomes 2 and anything under 1000 ms becomes 0.
   */
  public void setTimeout(long timeout) {
    this.timeout = timeout;
    this.doipChannel.setTimeoutSecond((int) (timeout / 1000));
  }


  public DoipMessage retrieveSync(String id, String element,
      boolean includeElementData) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Retrieve.getName()).create();
    if (element != null)
      msg.header.parameters.addAttribute("element", element);
    if (includeElementData)
      msg.header.parameters.addAttribute("includeElementData", "true");
    return sendMessageSync(msg);
  }

  public void create(String targetDOIPServiceID, DigitalObject digitalObject,
      DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(targetDOIPServiceID,
                BasicOperations.Create.getName())
            .setBody(digitalObject).create();
    sendMessage(msg, cb);
  }

  public DoipMessage createSync(String targetDOIPServiceID,
      DigitalObject digitalObject) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(targetDOIPServiceID,
                BasicOperations.Create.getName())
            .setBody(digitalObject).create();
    return sendMessageSync(msg);
  }

  /**
   * Sends caller-supplied bytes as the body instead of a serialized DigitalObject.
   */
  public DoipMessage createSync(String targetDOIPServiceID,
      byte[] body) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(targetDOIPServiceID,
                BasicOperations.Create.getName())
            .setBody(body).create();
    return sendMessageSync(msg);
  }

  @Override
  public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(digitalObject.id, BasicOperations.Update.getName())
            .setBody(digitalObject)
            .create();
    sendMessage(msg, cb);
  }

  public DoipMessage updateSync(DigitalObject digitalObject) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(digitalObject.id, BasicOperations.Update.getName())
            .setBody(digitalObject)
            .create();
    return sendMessageSync(msg);
  }

  @Override
  public void delete(String id, DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Delete.getName())
            .create();
    sendMessage(msg, cb);
  }

  public DoipMessage deleteSync(String id) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Delete.getName()).create();
    return sendMessageSync(msg);
  }

  @Override
  public void search(String id, SearchParameter sp, DoipMessageCallback cb) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Search.getName())
            .addAttributes("query", sp.query)
            .addAttributes("pageNum", sp.pageNum)
            .addAttributes("pageSize", sp.pageSize)
            .addAttributes("type", sp.type)
            .create();
    sendMessage(msg, cb);
  }

  public DoipMessage searchSync(String id, SearchParameter sp) {
    DoipMessage msg =
        new DoipMessageFactory.DoipMessageBuilder()
            .createRequest(id, BasicOperations.Search.getName())
            .addAttributes("query", sp.query)
            .addAttributes("pageNum", sp.pageNum)
            .addAttributes("pageSize", sp.pageSize)
            .addAttributes("type", sp.type)
            .create();
    return sendMessageSync(msg);
  }

  @Override
  public void sendRawMessage(DoipMessage msg, DoipMessageCallback cb) {
    // Raw messages take the same path as built ones, so they are also stamped, signed and
    // verified.
    sendMessage(msg, cb);
  }

  @Override
  public void close() {
    doipChannel.close();
  }

  @Override
  public void connect(ClientConfig config) {
    try {
      serverURL = config.url;
      // serverURL is stored before the channel is created, so reconnect can retry even when this
      // first connect throws.
      doipChannel = new AuditDoipTCPClientChannel(auditConfig, clientDoIdWrapper, serverDoIdWrapper);
      if (doipChannel == null)
        return;
      doipChannel.connect(serverURL);

    } catch (Exception e) {
      // Connection errors are printed, not thrown; callers learn of failure only through
      // isConnected or a connect-failed reply.
      e.printStackTrace();
    }
  }

  /**
   * The server doid must be set before connect, because the new channel is built with this
   * wrapper.
   */
  public void connect(String serverDoid, ClientConfig config) {
    serverDoIdWrapper.setDoId(serverDoid);
    connect(config);
  }


  @Override
  public void reconnect() throws DoipConnectException {
    // Without a recorded URL there is nothing to reconnect to, so this is the only failure
    // reconnect reports by throwing.
    if (serverURL == null) {
      throw new DoipConnectException("target URL not set, use .connect(url) first");
    }
    ClientConfig.fromUrl(serverURL);
    // A channel left by connect is reused; one cleared by disconnectAndSet is rebuilt with the
    // same doid wrappers.
    if (doipChannel == null) {
      doipChannel = new AuditDoipTCPClientChannel(auditConfig, clientDoIdWrapper, serverDoIdWrapper);
    }
    if (doipChannel == null)
      return;
    try {
      doipChannel.connect(serverURL);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /** Sets the URL that reconnect connects to. */
  public void setRepoUrl(String url) {
    serverURL = url;
  }

  /** Closes the channel; the next reconnect builds a new one to url. */
  public void disconnectAndSet(String url) {
    if (doipChannel != null)
      doipChannel.close();
    doipChannel = null;
    serverURL = url;
  }

  public void decreaseTimeoutCount() {
    // Floors at zero: a count of 2 becomes 1, a count of 0 stays 0.
    timeoutCount.updateAndGet(c -> c > 0 ? c - 1 : 0);
  }

  /** Counts one more local timeout; true, and the count restarts, once three have piled up. */
  public boolean needReconnect() {
    // With the count at 0 the calls return false, false, then true, and the third call resets it
    // to 0.
    if (timeoutCount.incrementAndGet() < 3)
      return false;
    timeoutCount.set(0);
    return true;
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
  public void setRecipientID(String id) {
    this.recipientID = id;
  }

  @Override
  public boolean isConnected() {
    // False both before the first connect and after disconnectAndSet, when no channel exists.
    return doipChannel != null && doipChannel.isConnected();
  }

  static final Logger LOGGER = LogManager.getLogger(AuditDoipClient.class);

  @Override
  public void sendMessage(DoipMessage msg, DoipMessageCallback cb) {
    // An unconnected channel gives the callback a connect-failed response with the request's ID;
    // only this path tolerates a null callback.
    if (doipChannel == null || !doipChannel.isConnected()) {
      logger.warn("sendMsgAsync, channel not connect yet! channel:"
          + (doipChannel == null));
      DoipMessage resp =
          DoipMessageFactory.createConnectFailedResponse(msg.requestID);
      if (cb != null) cb.onResult(resp);
      return;
    }
    // The recipient ID is set before signing, so it is already on the message when signMessage
    // runs.
    msg.setRecipientID(recipientID);
    if (doipMessageSigner != null) {
      doipMessageSigner.signMessage(msg);
      // Replies are checked with the same signer; only a verified reply reaches the caller
      // unchanged.
      doipChannel.sendMessage(msg, new DoipMessageCallback() {
        @Override
        public void onResult(DoipMessage msg) {
          if (doipMessageSigner.verifyMessage(msg)) {
            cb.onResult(msg);
          } else {
            // Verification failure becomes an Invalid response marked "verify failed", carrying
            // the original request ID so the caller can match it.
            DoipMessage ret = new DoipMessage(null, null);
            ret.header.IsRequest = true;
            ret.header.parameters.response = DoipResponseCode.Invalid;
            ret.header.parameters.addAttribute("failed", "verify failed");
            ret.requestID = msg.requestID;
            cb.onResult(ret);
          }
        }
      });
    } else {
      // Without a signer the caller's callback is handed straight to the channel.
      doipChannel.sendMessage(msg, cb);
    }
  }


  @Override
  public DoipMessage sendMessageSync(DoipMessage msg) {
    // Checked here so an unconnected client returns at once instead of waiting for the callback.
    if (doipChannel == null || !doipChannel.isConnected()) {
      logger.warn("sendMsgSync, channel not connect yet! channel:"
          + (doipChannel == null));
      return DoipMessageFactory.createConnectFailedResponse(msg.requestID);
    }
    msg.setRecipientID(recipientID);
    // The array serves as the mutable result slot and as the monitor shared with the callback.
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
    sendMessage(msg, callback);

    synchronized (result) {
      try {
        // Skipping the wait when a reply is already present avoids blocking for the full timeout
        // on replies delivered during sendMessage.
        if (result[0] == null) result.wait(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (result[0] != null)
      return result[0];
    // Returned when no reply arrived within timeout milliseconds or the wait was interrupted.
    return DoipMessageFactory.createTimeoutResponse(msg.requestID);
  }

  public String getServerRepoId() {
    // Gives the doid set through connect(serverDoid, config), read from the wrapper the channel
    // also holds.
    if(serverDoIdWrapper!=null)
     return serverDoIdWrapper.doid;
    return "unknown";
  }
}
