package org.syrorio.irp.stateinfo;

import com.google.gson.JsonObject;

/** The values of a DOID record. */
public class StateInfoBase {
  /**
   * JSON form of the record values; null until assigned.
   */
  public JsonObject handleValues;
}
