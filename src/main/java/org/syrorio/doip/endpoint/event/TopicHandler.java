package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

/**
 * Answers the Publish and Subscribe requests a DOIP server receives.
 */
public interface TopicHandler {
    /**
     * Both return the reply that is sent back to the requester.
     */
    DoipMessage handlePublish(DoipMessage request);

    DoipMessage handleSubscribe(DoipMessage request);
}
