/*
 * Receives the one reply, or error reply, for a sent IRP message.
 */
package org.syrorio.irp.irpclient;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface IrpMessageCallback {
  void onResult(IrpMessage msg);
}
