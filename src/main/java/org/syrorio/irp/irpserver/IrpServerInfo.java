/*
 * Plain holder of a server id, a host and a port; IrpServerImpl binds to the host and port.
 */
package org.syrorio.irp.irpserver;

public class IrpServerInfo {
  public String serverId;
  public String host;
  public int port;

  public IrpServerInfo(String serverId, String host, int port) {
    this.serverId = serverId;
    this.host = host;
    this.port = port;
  }
}
