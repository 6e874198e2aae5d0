package org.syrorio.doip.core.model.handleRecord;

/** The handle record of a digital object: who owns it and which repository holds it. */
public class DoHandleRecord extends HandleRecordBase {

  public DoHandleRecord(String owner, String repositoryId) {
    // The owner and the repository holding the object.
    handleValues.addProperty("owner", owner);
    handleValues.addProperty("repository", repositoryId);
  }

  @Override
  public String hrType() {
    return "do";
  }
}
