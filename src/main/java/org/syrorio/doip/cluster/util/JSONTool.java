/*
 * Converts Nashorn script values to Gson trees by walking them recursively, and Gson trees back to
 * script objects by turning them into a JSON string and calling the engine's own JSON.parse on it.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Converts between script objects and Gson trees.
 */
public class JSONTool {
    /**
     * The JSON object of one script engine, made on first use and reused by every later call; only
     * the synchronized converter reads or sets it.
     */
    private static ScriptObjectMirror json;

    /**
     * Arrays become JsonArray, other script objects JsonObject; Java objects met inside go through
     * Gson, and null/undefined become JsonNull.
     */
    public static JsonElement convertMirrorToJson(ScriptObjectMirror mirror) {
        return toJson(mirror);
    }

    private static JsonElement toJson(Object obj) {
        // Java null and script undefined both map to JsonNull, so a missing slot or property still
        // yields an entry.
        if (obj == null || ScriptObjectMirror.isUndefined(obj))
            return JsonNull.INSTANCE;
        if (obj instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) obj;
            if (mirror.isArray()) {
                JsonArray array = new JsonArray();
                // Slots are read by index from 0 to size-1, so the JSON array keeps the script
                // array's length and order.
                for (int i = 0; i < mirror.size(); i++)
                    array.add(toJson(mirror.getSlot(i)));
                return array;
            }
            JsonObject jo = new JsonObject();
            for (String key : mirror.keySet())
                jo.add(key, toJson(mirror.get(key)));
            return jo;
        }
        if (obj instanceof String)
            return new JsonPrimitive((String) obj);
        if (obj instanceof Number)
            return new JsonPrimitive((Number) obj);
        if (obj instanceof Boolean)
            return new JsonPrimitive((Boolean) obj);
        // Any other Java value is serialized with a new Gson instance.
        return new Gson().toJsonTree(obj);
    }

    /**
     * A script object with the same content, made by JSON.parse in one shared engine.
     */
    public static synchronized Object convertJsonElementToMirror(JsonElement je) {
        // The first call builds the engine and keeps its JSON object; later calls reuse it, so
        // every result comes from that one engine.
        if (json == null) {
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
            json = (ScriptObjectMirror) engine.get("JSON");
        }
        return json.callMember("parse", je.toString());
    }
}
