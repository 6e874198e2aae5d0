package org.syrorio.irp.irplib.core;

import com.google.gson.JsonObject;

/**
 * isRequest stays false, so frames of responses never carry flag 1.
 */
public class IrpResponse extends IrpMessage {
  /** Set off by replies that need no digest of their request (the audit-repo reply). */
  public boolean requestDigestNeeded = true;

  public IrpResponse(int opCode, int responseCode) {
    header.opCode = opCode;
    header.responseCode = responseCode;
  }

  /** An error reply: its values are {"error": msg}. */
  public static IrpResponse newErrorResponse(int opCode, int responseCode, String msg) {
    IrpResponse res = new IrpResponse(opCode, responseCode);
    JsonObject values = new JsonObject();
    values.addProperty("error", msg);
    res.doidValues = fromJson2Byte(values);
    return res;
  }
}
