/*
 * Names where audit records are sent: the audit repository's identifier and its URL.
 */
package org.syrorio.doip.audit.writer;

public class AuditRepo {
  public String auditUrl;
  public String auditDoid;

  public AuditRepo(String auditDoid, String auditUrl) {
    this.auditDoid = auditDoid;
    this.auditUrl = auditUrl;
  }
}
