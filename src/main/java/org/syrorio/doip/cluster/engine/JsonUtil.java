/*
 * Creates empty Gson arrays and objects, serializes objects with Gson and turns a JSON array into
 * the narrowest matching Java array.
 */
package org.syrorio.doip.cluster.engine;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtil {
    static Logger LOGGER = LogManager.getLogger(JsonUtil.class);
    public JsonArray createJsonArray(){
        return new JsonArray();
    }
    public JsonObject createJsonObject(){
        return new JsonObject();
    }

    public String toString(Object obj){
        return new Gson().toJson(obj);
    }
    /**
     * One scan sets flags for the whole array. A non-primitive element wins first and gives
     * JsonElement[]. Next come all strings (String[]) and all numbers (Number[]). Mixed or boolean
     * primitives, such as ["a", 1], fall through to JsonElement[]. Null or empty input gives null.
     */
    public Object toJavaArray(JsonArray jsonArray){
        if(jsonArray == null || jsonArray.size() == 0)
            return null;
        boolean isJsonPrimitive=true,isString=true,isNumber=true;
        for(JsonElement e:jsonArray){
            // Stopping here is enough, since the non-primitive case is checked before either flag.
            if(!e.isJsonPrimitive()){
                isJsonPrimitive=false;break;
            }
            JsonPrimitive primitive=e.getAsJsonPrimitive();
            if(!primitive.isString())
                isString=false;
            if(!primitive.isNumber())
                isNumber=false;
        }
        if(!isJsonPrimitive){
            JsonElement[] jsonElementArray = new JsonElement[jsonArray.size()];
            for(int i=0;i<jsonArray.size();i++){
                jsonElementArray[i]=jsonArray.get(i);
            }
            return jsonElementArray;

        }
        if(isString){
            String[] stringArray = new String[jsonArray.size()];
            for(int i=0;i<jsonArray.size();i++){
                stringArray[i]=jsonArray.get(i).getAsString();
            }
            return stringArray;
        }

        if(isNumber){
            Number[] numberArray = new Number[jsonArray.size()];
            for(int i=0;i<jsonArray.size();i++){
                numberArray[i]=jsonArray.get(i).getAsNumber();
            }
            return numberArray;
        }

        JsonElement[] jsonElementArray = new JsonElement[jsonArray.size()];
        for(int i=0;i<jsonArray.size();i++){
            jsonElementArray[i]=jsonArray.get(i);
        }
        return jsonElementArray;

    }
}
