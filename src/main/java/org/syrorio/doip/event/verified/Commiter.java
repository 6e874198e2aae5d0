/*
 * Callback through which a hash-checked, in-order event is handed on for delivery.
 */
package org.syrorio.doip.event.verified;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface Commiter {
  void commit(String topicId, String publishId, DoipMessage commitedMessage);
}
