/*
 * A runnable task that obtains a client for an address and hands it to a ready callback. It reuses
 * the client cached for that address or creates and caches an unconnected one. If that client is
 * already connected it is reported at once; otherwise the reconnect and the callback are passed to
 * ConnectionUtil.
 */
package org.syrorio.doip.cluster.entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.callback.ClientReadyCallback;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.cluster.util.ConnectionUtil;

public class ReconnectReqPack extends RequestPackIntf {
  static Logger LOGGER = LogManager.getLogger(ReconnectReqPack.class);
  private final String address;
  private final String version;

  private final ClientReadyCallback callback;

  public ReconnectReqPack(String address, String version, ClientReadyCallback callback) {
    this.address = address;
    this.version = version;
    this.callback = callback;
  }

  @Override
  public long getPriority() {
    // A constant 100 is far below the epoch-millisecond values SendMsgReqPack returns, so under
    // compareTo a reconnect sorts before any send.
    return 100;
  }

  @Override
  public void run() {
    // With neither address nor version there is nothing to connect, so the callback gets null.
    if (address == null && version == null) {
      callback.onReady(null);
      return;
    }

    // putIfAbsent keeps one client per address when two tasks race: the later one drops its fresh
    // client and uses the stored one.
    AuditDoipClient doipClientImpl = AuditDoipClientCacheUtil.clientCache.get(address);
    if (doipClientImpl == null) {
      doipClientImpl = AuditDoipClientCacheUtil.createWithoutConnect(address);
      AuditDoipClient existingClient =
          AuditDoipClientCacheUtil.clientCache.putIfAbsent(address, doipClientImpl);
      if (existingClient != null) doipClientImpl = existingClient;
    }
    // When not connected, this method returns without calling the callback itself; an exception
    // from the reconnect is only printed.
    if (!doipClientImpl.isConnected()) {
      try {
        ConnectionUtil.tryReconnect(doipClientImpl, 2000, callback);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    callback.onReady(doipClientImpl);
  }
}
