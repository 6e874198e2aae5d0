/*
 * Contract for turning a digital object into bytes and back; DigitalObjectCodecImpl does this as
 * UTF-8 JSON.
 */
package org.syrorio.doip.core.codec;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.exception.DoDecodeException;

public interface DigitalObjectCodec {
    byte[] DoToByteArray(DigitalObject digitalObject);

    DigitalObject ByteArrayToDo(byte[] data) throws DoDecodeException;
}
