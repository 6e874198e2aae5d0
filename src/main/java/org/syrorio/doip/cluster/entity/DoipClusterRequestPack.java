/*
 * Plain holder bundling a request message, its join information, the target object identifiers and
 * the reply callback, all as public mutable fields.
 */
package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;

public class DoipClusterRequestPack {
  public DoipMessage message;
  public JoinInfo joinInfo;
  public String[] targetDOIDs;
  public DoipMessageCallback cb;

  /**
   * The targets argument is stored as targetDOIDs.
   */
  public DoipClusterRequestPack(
      DoipMessage message, JoinInfo joinInfo, String[] targets, DoipMessageCallback cb) {
    this.message = message;
    this.joinInfo = joinInfo;
    this.targetDOIDs = targets;
    this.cb = cb;
  }
}
