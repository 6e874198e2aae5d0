/*
 * Supplies one shared Gson whose byte[] adapter writes arrays as standard Base64 strings and reads
 * them back, keeping JSON nulls as null.
 */
package org.syrorio.doip.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Base64;

/** The Gson for digital objects: element bytes travel as Base64 text. */
public class DoipGson {
    /**
     * Registered for byte[] only, so other types keep Gson's default mapping; every caller reuses
     * the one built instance.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            if (value == null) out.nullValue();
            else out.value(Base64.getEncoder().encodeToString(value));
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Uses the standard alphabet with padding, not the URL-safe one; text that is not
            // Base64 makes the decoder throw IllegalArgumentException.
            return Base64.getDecoder().decode(in.nextString());
        }
    }).create();

    public static Gson getDoipGson() {
        return GSON;
    }
}
