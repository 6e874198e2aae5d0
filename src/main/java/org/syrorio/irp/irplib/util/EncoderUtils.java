/*
 * Turns a string into its UTF-8 bytes, passing null through as null.
 */
package org.syrorio.irp.irplib.util;

import java.nio.charset.StandardCharsets;

public class EncoderUtils {
  public static byte[] encodeString(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }
}
