/*
 * Records one call to an object: its identifier, the request sent and the response received, which
 * may be null.
 */
package org.syrorio.doip.cluster.entity;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

public class DoipInvocation {
  public String doid;
  public DoipMessage request;
  public DoipMessage response;

  public DoipInvocation(String doid, DoipMessage request, DoipMessage response) {
    this.doid = doid;
    this.request = request;
    this.response = response;
  }

  /**
   * A missing response counts as failure; only a Success response code makes this true.
   */
  public boolean isSuccess() {
    return response != null && response.header.parameters.response == DoipResponseCode.Success;
  }
}
