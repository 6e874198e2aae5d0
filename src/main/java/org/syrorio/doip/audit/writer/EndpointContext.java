/*
 * Supplies client and server addresses and DOIDs for an audit record; extractIP renders a socket
 * address through its toString form.
 */
package org.syrorio.doip.audit.writer;

import java.net.SocketAddress;

public abstract class EndpointContext {
  public abstract String getClientIP();
  public abstract String getClientDoId();
  public abstract String getServerIP();
  public abstract String getServerDoId();

  public String extractIP(SocketAddress address) {
    return address.toString();
  }
}
