/*
 * Hashes strings with SM3 over their UTF-8 bytes and returns hex text; verify recomputes that hash
 * and compares the two strings exactly.
 */
package org.syrorio.doip.event.verified;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.pqc.legacy.math.linearalgebra.ByteUtils;
import org.zz.gmhelper.SM3Util;

public class HashUtil {
  public static String hash(String content) {
    return ByteUtils.toHexString(
        SM3Util.hash(content.getBytes(StandardCharsets.UTF_8)));
  }

  public static boolean verify(String content, String hash) {
    return hash(content).equals(hash);
  }
}
