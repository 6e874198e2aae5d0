package org.syrorio.doip.audit;

/**
 * Field names match the columns AuditRuleDB writes and reads.
 */
public class AuditRule {
  int type;
  String displayname;
  String description;

  /**
   * Gson uses this to build instances from JSON.
   */
  public AuditRule() {
  }

  public AuditRule(int type, String displayname, String description) {
    this.type = type;
    this.displayname = displayname;
    this.description = description;
  }
}
