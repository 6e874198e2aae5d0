/*
 * Builds and recognizes the IRP exchange that locates the audit repository: the request carries
 * the encoded doid "AuditProxy" and a JSON value queryInfo=AuditProxy, which isAuditRepoRequest
 * checks for, and the success response carries auditDoid and auditUrl, which getAuditRepo maps
 * back into an AuditRepo.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;

public class AuditIrpMessageFactory {
  static final String DOID_DEFAULT = "doid_router";

  public static IrpRequest newAuditRepoRequest() {
    IrpRequest req = new IrpRequest(IrpMessageCode.OC_AUDIT_REPO, DOID_DEFAULT);
    // The constructor receives DOID_DEFAULT, but the doid field is then set to the encoded marker.
    req.doid = EncoderUtils.encodeString("AuditProxy");
    JsonObject values = new JsonObject();
    values.addProperty("queryInfo", "AuditProxy");
    req.doidValues = IrpMessage.fromJson2Byte(values);
    return req;
  }

  public static boolean isAuditRepoRequest(IrpMessage msg) {
    try {
      // A message that is not an IrpRequest fails this cast and, like any other error, yields
      // false after the stack trace is printed.
      IrpRequest req = (IrpRequest) msg;
      JsonObject value = req.getDoidValues();
      if (value != null && value.has("queryInfo") && "AuditProxy".equals(value.get("queryInfo").getAsString())) {
        return true;
      }
      return false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static IrpMessage newAuditRepoResponse(String auditDoid, String auditUrl) {
    IrpResponse res = new IrpResponse(IrpMessageCode.OC_AUDIT_REPO, IrpMessageCode.RC_SUCCESS);
    res.doid = EncoderUtils.encodeString(auditDoid);
    res.requestDigestNeeded = false;
    JsonObject resp = new JsonObject();
    resp.addProperty("auditDoid", auditDoid);
    resp.addProperty("auditUrl", auditUrl);
    res.doidValues = IrpMessage.fromJson2Byte(resp);
    return res;
  }

  public static AuditRepo getAuditRepo(IrpResponse msg) {
    try {
      JsonObject ret = IrpMessage.fromByte2Json(msg.doidValues);
      Gson gson = new Gson();
      if (ret.has("auditDoid") && ret.has("auditUrl")) {
        // The Gson round trip maps JSON keys onto AuditRepo fields by name; a missing key or
        // unreadable values give null.
        return gson.fromJson(gson.toJson(ret), AuditRepo.class);
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }
}
