/*
 * Checked exception that carries only a message and no cause.
 */
package org.syrorio.doip.codec.exception;

public class MessageCodecException extends Exception {
    public MessageCodecException(String message) {
        super(message);
    }
}
