/*
 * Returns the lowercase hex MD5 digest of a string, using Apache Commons Codec.
 */
package org.syrorio.doip.cluster.util;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestUtil {
    public String md5Hex(String arg) {
        return DigestUtils.md5Hex(arg);
    }
}
