package org.syrorio.doip.core.crypto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

/** The key pair of this process, loaded from a JKS keystore. */
public class GlobalCertifications {
  public static KeyPair localKeypair;
  /** The keystore last loaded, e.g. for a TLS listener's key manager. */
  public static String jksPath;
  public static String jksPassword;

  /** Loads the first private-key entry of the keystore (key password = store password). */
  public static void loadKeysFromJKS(String path, String password) throws Exception {
    // Only the JKS keystore type is read.
    KeyStore ks = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(path)) {
      ks.load(in, password.toCharArray());
    }
    // Takes the first key entry in alias order and pairs it with that alias's certificate public
    // key.
    for (String alias : Collections.list(ks.aliases())) {
      if (ks.isKeyEntry(alias)) {
        PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
        localKeypair = new KeyPair(ks.getCertificate(alias).getPublicKey(), key);
        // Path and password are stored only after a key is found, so a failed load keeps the
        // earlier values.
        jksPath = path;
        jksPassword = password;
        return;
      }
    }
    // Reached when the keystore holds only certificates.
    throw new Exception("no private key in keystore " + path);
  }
}
