/*
 * Declares two operations, publish and subscribe, each mapping a request DoipMessage to a returned
 * DoipMessage.
 */
package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface EventBroker {
    DoipMessage publish(DoipMessage request);
    DoipMessage subscribe(DoipMessage request);

}
