package org.syrorio.doip.core.model.handleRecord;

import com.google.gson.JsonObject;

/** A handle record: the handle and its values (type name to string value). */
public class HandleRecordBase {
  public String handle;
  public JsonObject handleValues = new JsonObject();

  /** The kind of record, as the handle service's "hrType" names it. */
  public String hrType() {
    // The type for records without a more specific subclass.
    return "ukw";
  }
}
