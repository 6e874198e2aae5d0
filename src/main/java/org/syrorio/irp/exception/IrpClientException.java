/*
 * Checked exception that carries only a message text.
 */
package org.syrorio.irp.exception;

public class IrpClientException extends Exception {
  public IrpClientException(String message) {
    super(message);
  }
}
