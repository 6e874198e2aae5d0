/*
 * Holds the fields of a DOL creation request and derives the DOL as the hex form of a 128-bit
 * BLAKE2s hash of spaceDOL, a semicolon and originalId, encoded as UTF-8.
 */
package org.syrorio.dogp.client;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.Blake2sDigest;

public class CreateDOLParam {
    public String dol;
    public String spaceDOL;
    public String originalId;
    public String entranceDOL;
    public String nextDOL;
    public String calculateDOL() {
        return Hex.encodeHexString(blake2sHash(spaceDOL + ";" + originalId));
    }

    /**
     * Returns true only when dol equals a fresh recomputation, so a null dol gives false.
     */
    public boolean verifyDOL() {
        if (!calculateDOL().equals(dol))
            return false;
        return true;
    }

    public byte[] blake2sHash(String content) {
        byte[] input = content.getBytes(StandardCharsets.UTF_8);
        Digest digest = new Blake2sDigest(128);
        digest.update(input, 0, input.length);
        // The digest size is 16 bytes, so calculateDOL returns 32 hex characters.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
