/*
 * Adds the raw request and response bytes to a protocol log. Being transient, Gson skips them, so
 * asJson leaves them out of the JSON record.
 */
package org.syrorio.doip.audit.writer;

public class AuditOriginalLog extends AuditProtocalLog {
  public transient byte[] req_msg;
  public transient byte[] resp_msg;
}
