/*
 * Receives either the reply message for one request or a locally built failure response.
 */
package org.syrorio.doip.endpoint.client;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface DoipMessageCallback {
    void onResult(DoipMessage message);
}
