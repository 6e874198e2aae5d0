/*
 * Numeric IRP operation and response codes, with lookups that turn a code into a short text.
 */
package org.syrorio.irp.irplib.core;

public class IrpMessageCode {
  public static final int OC_RESOLUTION = 1;
  public static final int OC_RESOLUTION_DOID = 11;
  public static final int OC_CREATE_DOID = 100;
  public static final int OC_DELETE_DOID = 101;
  public static final int OC_AUDIT_REPO = 802;

  public static final int RC_SUCCESS = 1;
  public static final int RC_ERROR = 2;
  public static final int RC_DOID_NOT_FOUND = 100;

  public static String toOpStr(int opCode) {
    switch (opCode) {
      case OC_RESOLUTION:
      case OC_RESOLUTION_DOID:
        // Both resolution codes give the same text, so that text does not tell them apart.
        return "resolve";
      case OC_CREATE_DOID:
        return "register";
      case OC_DELETE_DOID:
        return "unregister";
      case OC_AUDIT_REPO:
        return "auditRepo";
      default:
        // Codes without a name fall back to a prefix and the number, e.g. 5 gives "op_5"; response
        // codes likewise give "code_5".
        return "op_" + opCode;
    }
  }

  public static String getResponseCodeInfo(int responseCode) {
    switch (responseCode) {
      case RC_SUCCESS:
        return "success";
      case RC_ERROR:
        return "error";
      case RC_DOID_NOT_FOUND:
        return "doid not found";
      default:
        return "code_" + responseCode;
    }
  }
}
