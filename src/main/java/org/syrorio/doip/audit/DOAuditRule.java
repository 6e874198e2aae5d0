/*
 * Plain holder pairing an object's identifier with an integer rule type.
 */
package org.syrorio.doip.audit;

public class DOAuditRule {
  public String doId;
  public int type;
}
