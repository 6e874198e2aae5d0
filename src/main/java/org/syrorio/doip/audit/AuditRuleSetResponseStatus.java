/*
 * Three response outcomes, each carrying a fixed numeric code: 0, 1 and 2.
 */
package org.syrorio.doip.audit;

public enum AuditRuleSetResponseStatus {
  SUCCESS(0), FAILED(1), UNKNOWN(2);

  int code;

  AuditRuleSetResponseStatus(int code) {
    this.code = code;
  }

  /**
   * Ignores the receiver; a null argument matches no constant and yields UNKNOWN's 2.
   */
  int getCode(AuditRuleSetResponseStatus auditRuleSetResponseStatus) {
    for (AuditRuleSetResponseStatus item : AuditRuleSetResponseStatus.values()) {
      if (item == auditRuleSetResponseStatus) {
        return item.code;
      }
    }
    return UNKNOWN.code;
  }
}
