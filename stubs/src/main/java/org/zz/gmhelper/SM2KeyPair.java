// Replacement for the outside gmhelper library (org.zz.gmhelper), which no registry serves:
// an SM2 key pair held as hex strings (public key: uncompressed point, private key: the scalar d).
package org.zz.gmhelper;

import com.google.gson.Gson;

public class SM2KeyPair {
  private final String publicKey;
  private final String privateKey;

  public SM2KeyPair(String publicKey, String privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  /** Reads "publicKey" and "privateKey" from a JSON object; other keys are ignored. */
  public static SM2KeyPair fromJson(String json) {
    return new Gson().fromJson(json, SM2KeyPair.class);
  }

  public String getPublicKeyStr() {
    return publicKey;
  }

  public String getPrivateKeyStr() {
    return privateKey;
  }
}
