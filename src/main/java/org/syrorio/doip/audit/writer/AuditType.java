/*
 * Audit levels, stored as ordinals 0 to 2; toAuditRule maps each to a rule whose numeric code
 * matches that ordinal.
 */
package org.syrorio.doip.audit.writer;

import org.syrorio.doip.audit.AuditRule;

public enum AuditType {
  // 0
  None,
  // 1
  OnlyHash,
  // 2
  WithOriginal;

  public AuditRule toAuditRule() {
    switch (this) {
      case OnlyHash:
        return new AuditRule(1, "哈希数据存证", "仅哈希数据存证");
      case WithOriginal:
        return new AuditRule(2, "原始数据存证", "原始数据存证到指定数据库，哈希数据存证");
      case None:
      // Reached only by None, since every enum constant has its own case.
      default:
        return new AuditRule(0, "不存证", "原始数据存证到指定数据库，哈希数据存证");
    }
  }
}
