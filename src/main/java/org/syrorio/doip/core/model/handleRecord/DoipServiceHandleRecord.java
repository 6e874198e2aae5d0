package org.syrorio.doip.core.model.handleRecord;

/** The handle record of a DOIP service (repository or registry). */
public class DoipServiceHandleRecord extends HandleRecordBase {

  /** Marks the service as a repository: the record names its own handle as repository. */
  public void setRepository() {
    // Reads handle now, so the handle must be set before this call.
    handleValues.addProperty("repository", handle);
  }

  @Override
  public String hrType() {
    return "doip";
  }
}
