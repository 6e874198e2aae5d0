/*
 * Request form of an IRP message: the constructor marks it as a request with the given code and
 * DOID, and its values read back as JSON.
 */
package org.syrorio.irp.irplib.core;

import com.google.gson.JsonObject;

import org.syrorio.irp.irplib.util.EncoderUtils;

public class IrpRequest extends IrpMessage {
  public IrpRequest(int opCode, String doid) {
    header.opCode = opCode;
    header.isRequest = true;
    this.doid = EncoderUtils.encodeString(doid);
  }

  public JsonObject getDoidValues() {
    return fromByte2Json(doidValues);
  }
}
