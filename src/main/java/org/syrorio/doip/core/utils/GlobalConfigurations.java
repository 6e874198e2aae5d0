package org.syrorio.doip.core.utils;

import java.security.PublicKey;

/** Process-wide settings; the defaults point at this machine (see README). */
public class GlobalConfigurations {
  /** The handle service (LHS) the IRP client posts to. */
  public static String LHS_Address = "http://127.0.0.1:18086/";
  public static String User_Handle = "86.5000.470/dou.localUser";
  public static String certPath = "./keystore.jks";
  public static String certPassword = "123456";
  /**
   * These four fields have no defaults here: the strings start null and enableIRP starts false
   * until something sets them.
   */
  public static String cordraUsername;
  public static String cordraPassword;
  public static String DoipServiceID;
  public static boolean enableIRP;
  /** The public key of the DOIP service, as read from its handle record. */
  public static PublicKey servicePkFromIRP;
}
