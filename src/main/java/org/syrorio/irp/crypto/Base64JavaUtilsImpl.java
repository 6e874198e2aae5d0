/*
 * Encodes bytes as standard, padded Base64 text using java.util.
 */
package org.syrorio.irp.crypto;

import java.util.Base64;

public class Base64JavaUtilsImpl {
  public String encodeToString(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
