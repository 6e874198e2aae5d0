package org.syrorio.doip.endpoint.irpClient;

import java.security.KeyPair;

/**
 * The process-wide handle-service client. The internal and the general client both speak to the
 * LHS at lhsAddress; the LHS checks no identity, so the key pair and user handle are not sent.
 */
public class GlobalIrpClient {
  /**
   * Null until one of the use methods runs, so getGlobalClient returns null before that.
   */
  static IrpClient globalClient;

  public static void useInternalIrpClient(KeyPair keyPair, String userHandle, String lhsAddress) {
    // Each call replaces the previous client.
    globalClient = new IrpClient(lhsAddress);
  }

  public static void useGeneralIrpClient(KeyPair keyPair, String userHandle, String lhsAddress) {
    useInternalIrpClient(keyPair, userHandle, lhsAddress);
  }

  public static IrpClient getGlobalClient() {
    return globalClient;
  }
}
