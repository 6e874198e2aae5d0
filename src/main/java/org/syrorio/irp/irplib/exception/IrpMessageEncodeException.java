/*
 * A checked exception that only passes its message string to Exception.
 */
package org.syrorio.irp.irplib.exception;

public class IrpMessageEncodeException extends Exception {
  public IrpMessageEncodeException(String message) {
    super(message);
  }
}
