// Replacement for the outside gmhelper library (org.zz.gmhelper), which no registry serves:
// the SM3 digest on BouncyCastle.
package org.zz.gmhelper;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Util {
  public static byte[] hash(byte[] data) {
    SM3Digest digest = new SM3Digest();
    digest.update(data, 0, data.length);
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }
}
