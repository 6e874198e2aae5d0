/*
 * Checked exception that carries only a message; DoipClientImpl throws it when reconnecting fails.
 */
package org.syrorio.doip.codec.exception;

public class DoipConnectException extends Exception {
    public DoipConnectException(String message) {
        super(message);
    }
}
