/*
 * Checked exception that carries only a message; DigitalObjectCodec.ByteArrayToDo declares it.
 */
package org.syrorio.doip.codec.exception;

public class DoDecodeException extends Exception {
    public DoDecodeException(String message) {
        super(message);
    }
}
