/*
 * Thin static wrappers around one shared Gson instance with default settings, turning objects into
 * JSON trees or strings and back. parseObjectAsJsonObject throws IllegalStateException when the
 * object does not serialize to a JSON object, for example a string, a list or null.
 */
package org.syrorio.sc.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static JsonElement parseObject(Object obj) {
        return GSON.toJsonTree(obj);
    }

    public static JsonObject parseObjectAsJsonObject(Object obj) {
        return parseObject(obj).getAsJsonObject();
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
