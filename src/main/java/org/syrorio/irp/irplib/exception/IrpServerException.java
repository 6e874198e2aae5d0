/*
 * A checked exception that only passes its message string to Exception.
 */
package org.syrorio.irp.irplib.exception;

public class IrpServerException extends Exception {
  public IrpServerException(String message) {
    super(message);
  }
}
