/*
 * Wraps a callback so that DelegateRequired replies are followed. The new address keeps the
 * previous client's scheme, takes the host from the reply or else from the previous client's URL,
 * and uses the port from the reply. A client for that address comes from AuditDoipClientCacheUtil,
 * and the original message is resent with this object as its callback, so further delegations are
 * followed too. Other replies go straight to the wrapped callback.
 */
package org.syrorio.doip.cluster.client;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class DelegateDoipMessageCallback implements DoipMessageCallback {
  static Logger LOGGER = LogManager.getLogger(DelegateDoipMessageCallback.class);
  private final DoipMessageCallback originalCallback;
  DoipMessage originalMessage;
  AuditDoipClient previousClient;
  DoipClusterClient doipClusterClient;

  public DelegateDoipMessageCallback(AuditDoipClient previousClient,
      DoipClusterClient doipClusterClient, DoipMessageCallback doipMessageCallback,
      DoipMessage originalMessage) {
    this.previousClient = previousClient;
    this.originalCallback = doipMessageCallback;
    this.originalMessage = originalMessage;
    this.doipClusterClient = doipClusterClient;
  }

  @Override
  public void onResult(DoipMessage msg) {
    if (msg.header.parameters.response == DoipResponseCode.DelegateRequired) {
      try {
        if (msg.header.parameters.attributes.has("port")) {
          int port = msg.header.parameters.attributes.get("port").getAsInt();
          //  TODO multi-delegate cross repo
          URI uri = new URI(this.previousClient.getRepoUrl());
          String host = uri.getHost();
          if (msg.header.parameters.attributes.has("host")) {
            host = msg.header.parameters.attributes.get("host").getAsString();
          }
          String newAddress =
              String.format("%s://%s:%d", uri.getScheme(), host, port);
          // The reply's version attribute, if present, overrides the client default protocol
          // version.
          String version = ClientConfig.DEFAULT_PROTOCOL_VERSION;
          if (msg.header.parameters.attributes.has("version")) {
            version = msg.header.parameters.attributes.get("version").getAsString();
          }
          LOGGER.info("recv delegate:" + newAddress + " previousRepo:" + previousClient.getRepoUrl());
          AuditDoipClient client = AuditDoipClientCacheUtil.getFastClientByUrl(this.previousClient.getRepoUrl(),newAddress, version);
          // Updating previousClient lets a further delegation resolve against the repository that
          // sent it.
          this.previousClient = client;
          client.sendRawMessage(originalMessage, this);
        } else {
          // A delegation without a port cannot be followed, so the reply itself is delivered.
          originalCallback.onResult(msg);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure while redirecting, such as a bad URI or a failed send, delivers the
        // delegation reply itself.
        originalCallback.onResult(msg);
      }
    } else {

      originalCallback.onResult(msg);
    }
  }
}
