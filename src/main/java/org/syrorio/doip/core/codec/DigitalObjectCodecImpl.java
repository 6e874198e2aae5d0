/*
 * Serializes digital objects as UTF-8 JSON text through the shared DoipGson, so any byte-array
 * field becomes a Base64 string and decodes back the same way.
 */
package org.syrorio.doip.core.codec;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.exception.DoDecodeException;
import org.syrorio.doip.core.utils.DoipGson;

import java.nio.charset.StandardCharsets;

public class DigitalObjectCodecImpl implements DigitalObjectCodec {
    @Override
    public byte[] DoToByteArray(DigitalObject digitalObject) {
        return DoipGson.getDoipGson().toJson(digitalObject).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public DigitalObject ByteArrayToDo(byte[] data) throws DoDecodeException {
        // A null array yields null instead of being decoded.
        if (data == null) return null;
        return DoipGson.getDoipGson().fromJson(new String(data, StandardCharsets.UTF_8), DigitalObject.class);
    }
}
