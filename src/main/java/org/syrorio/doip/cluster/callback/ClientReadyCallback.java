/*
 * Called with an AuditDoipClient when that client is reported ready.
 */
package org.syrorio.doip.cluster.callback;

import org.syrorio.doip.audit.client.AuditDoipClient;

public interface ClientReadyCallback {
  void onReady(AuditDoipClient client);
}
