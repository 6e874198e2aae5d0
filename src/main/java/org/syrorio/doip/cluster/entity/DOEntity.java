/*
 * Common contract for anything a message can be sent to: it names its kind and accepts a message,
 * a reply callback and the router configuration.
 */
package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public interface DOEntity {
  BDWType getType();

  void sendMessage(
      DoaClusterClient client,
      DoipMessage doipMessage,
      DoipMessageCallback doipMessageCallback,
      EndpointConfig routerConfig);
}
