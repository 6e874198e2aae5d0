/*
 * A checked exception that only passes its message string to Exception.
 */
package org.syrorio.irp.irplib.exception;

public class IrpConnectException extends Exception {
  public IrpConnectException(String message) {
    super(message);
  }
}
