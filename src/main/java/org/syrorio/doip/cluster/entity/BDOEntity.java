/*
 * Sends a DOIP message to one backend endpoint identified by an address and version. It asks the
 * shared client cache for a client for that address. Only once the cache hands one back does it
 * sign the message and send it, wrapping the caller's callback in a delegate that also holds the
 * client and the message.
 */
package org.syrorio.doip.cluster.entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.BDODelegateDoipMessageCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class BDOEntity implements DOEntity {
  static Logger LOGGER = LogManager.getLogger(BDOEntity.class);
  private final String address;
  private final String version;

  public BDOEntity(String address, String version) {
    this.address = address;
    this.version = version;
  }

  public String getAddress() {
    return address;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public BDWType getType() {
    return BDWType.BDO;
  }

  @Override
  public void sendMessage(
      DoaClusterClient client,
      DoipMessage doipMessage,
      DoipMessageCallback doipMessageCallback,
      EndpointConfig routerConfig) {
    // Sending is asynchronous: this call can return before the lambda runs, since the lambda runs
    // only when the cache supplies a client for this address and version.
    AuditDoipClientCacheUtil.getClientByUrl(
        address,
        version,
        (doipClient) -> {
          // Signing inside the lambda means the message is signed only once a client exists to
          // carry it.
          client.signMessage(doipMessage);
          BDODelegateDoipMessageCallback delegateCallback =
              new BDODelegateDoipMessageCallback(doipClient, doipMessageCallback, doipMessage);
          doipClient.sendMessage(doipMessage, delegateCallback);
        });
  }
}
