/*
 * Kinds of entity; SendMsgReqPack adds 100 per ordinal to its priority, so reordering these
 * changes send order.
 */
package org.syrorio.doip.cluster.entity;

public enum BDWType {
  BDO,
  BDRepo,
  BCRepo,
  DO,
  DDO;
}
