/*
 * Base for audit records; asJson turns the subclass's fields into a JSON object through a single
 * shared Gson instance.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AuditLog {
  static Gson gson = new Gson();

  public JsonObject asJson() {
    return gson.toJsonTree(this).getAsJsonObject();
  }
}
