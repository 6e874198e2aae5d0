/*
 * Exposes Commons Codec MD5 hashing as an instance method, returning 32 lowercase hex characters.
 */
package org.syrorio.doip.cluster.util;

public class DigestUtils {
  public String md5Hex(String str) {
    // The string is encoded as UTF-8 before hashing.
    return org.apache.commons.codec.digest.DigestUtils.md5Hex(str);
  }
}
