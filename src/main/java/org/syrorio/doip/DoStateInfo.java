/*
 * Pairs a JSON object field with an AuditDoipClient field, both package-private.
 */
package org.syrorio.doip;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.client.AuditDoipClient;

public class DoStateInfo {

  JsonObject data;//DO
  AuditDoipClient client;

  public <T> T paraseDO(Class<T> clz) {
    return null;
  }
}
