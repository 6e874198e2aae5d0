/*
 * A runnable task that sends one message to one entity. It stores the cluster client, the target
 * entity, the message, the reply callback and a flow-control flag. run delegates to the entity's
 * sendMessage with the client's router configuration, and setDoipMessage can replace the message
 * before that.
 */
package org.syrorio.doip.cluster.entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class SendMsgReqPack extends RequestPackIntf {
  static Logger LOGGER = LogManager.getLogger(SendMsgReqPack.class);
  private final long createTime;
  DOEntity doEntity;
  DoipMessage doipMessage;
  DoipMessageCallback doipMessageCallback;
  boolean needFlowControl;
  DoaClusterClient doaClusterClient;

  public SendMsgReqPack(
      DoaClusterClient doaClusterClient,
      DOEntity cachedDO,
      DoipMessage message,
      DoipMessageCallback callback,
      boolean needFlowControl) {
    this.doaClusterClient = doaClusterClient;
    this.doEntity = cachedDO;
    this.doipMessage = message;
    this.doipMessageCallback = callback;
    this.needFlowControl = needFlowControl;
    // Creation time in milliseconds is the base of the priority.
    this.createTime = System.currentTimeMillis();
  }

  public void setDoipMessage(DoipMessage doipMessage) {
    this.doipMessage = doipMessage;
  }

  public DOEntity getDoEntity() {
    return doEntity;
  }

  public DoipMessage getDoipMessage() {
    return doipMessage;
  }

  public DoipMessageCallback getDoipMessageCallback() {
    return doipMessageCallback;
  }

  public boolean needFlowControl() {
    return needFlowControl;
  }

  @Override
  public long getPriority() {
    // Each type ordinal adds 100 ms: a DDO pack made at 1000000 gets 1000400, so a BDO pack made
    // at 1000300 (value 1000300) sorts ahead of it.
    return createTime + this.doEntity.getType().ordinal() * 100;
  }

  @Override
  public void run() {
    doEntity.sendMessage(
        doaClusterClient, doipMessage, doipMessageCallback, doaClusterClient.getRouterConfig());
  }
}
