/*
 * Contract for stamping a DOIP message with a credential and checking one.
 */
package org.syrorio.doip.codec.doipMessage;

public interface DoipMessageSigner {
    void signMessage(DoipMessage message);

    boolean verifyMessage(DoipMessage message);
}
