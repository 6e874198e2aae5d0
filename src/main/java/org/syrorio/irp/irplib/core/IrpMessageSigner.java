/*
 * Signs an IRP message and verifies a received one, answering true or false.
 */
package org.syrorio.irp.irplib.core;

public interface IrpMessageSigner {
  void signMessage(IrpMessage message);

  boolean verifyMessage(IrpMessage message);
}
