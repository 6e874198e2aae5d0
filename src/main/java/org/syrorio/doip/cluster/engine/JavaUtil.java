/*
 * Holds static helpers that turn a script array of JSON objects into a typed Java array and create
 * an empty list. Type names go through a fixed map, which holds only "DoipMessage".
 */
package org.syrorio.doip.cluster.engine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.util.JSONTool;

public class JavaUtil {
    private JavaUtil() {}

    private static Map<String, String> classNameMap = new HashMap<>();

    static {
        classNameMap.put("DoipMessage", "org.syrorio.doip.codec.doipMessage.DoipMessage");
    }

    /**
     * Each element must be a JSON object and is read into the mapped class by Gson. A null mirror
     * or a class that cannot be loaded gives null instead of an array.
     */
    public static Object[] toJavaArray(ScriptObjectMirror som, String type) {
        if (som == null)
            return null;
        try {
            JsonArray jsArray = JSONTool.convertMirrorToJson(som).getAsJsonArray();
            Object[] javaArray = (Object[]) Array.newInstance(loadClass(type), jsArray.size());
            for (int i = 0; i < jsArray.size(); i++) {
                JsonObject jo = jsArray.get(i).getAsJsonObject();
                javaArray[i] = convertJsonObjectToType(jo, loadClass(type));
            }
            return javaArray;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Class<?> loadClass(String originType) throws ClassNotFoundException {
        // Map the provided string type to the corresponding class name
        return Class.forName(classNameMap.get(originType));
    }

    private static <T> T convertJsonObjectToType(JsonObject jsonObject, Class<T> clazz) {
        // Convert with Gson
        return new Gson().fromJson(jsonObject, clazz);
    }

    public static List<Object> createList() {
        return new ArrayList<>();
    }

    static Logger LOGGER = LogManager.getLogger(JavaUtil.class);
}
