/*
 * Helps script code build DOIP requests, convert messages into JSON or script objects, and look up
 * response codes. It also adapts script functions into DOIP callbacks run through the shared
 * Nashorn engine wrapper. The engine passed to the constructor is used only when a wrapped
 * callback fires.
 */
package org.syrorio.doip.cluster.engine;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.util.JSONTool;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;
import org.openjdk.nashorn.internal.runtime.ScriptFunction;

public class DoipMessageUtil {
    static Logger LOGGER = LogManager.getLogger(DoipMessageUtil.class);
    NashornScriptEngineUtil engine;

    public DoipMessageUtil(NashornScriptEngineUtil engineUtil){
        engine = engineUtil;
    }

    public DoipMessageFactory.DoipMessageBuilder builder() {
        return new DoipMessageFactory.DoipMessageBuilder();
    }

    public DoipMessage createRequest(String targetId, String operationId) {
        // A constant's name (e.g. "Create") gives its wire name; any other operation id, custom or
        // already a wire name, is passed through as it is.
        BasicOperations operation = Arrays.stream(BasicOperations.values())
                .filter(op -> op.name().equals(operationId)).findFirst().orElse(BasicOperations.Unknown);
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(targetId, operation == BasicOperations.Unknown ? operationId : operation.getName());
        return builder.create();
    }

    /**
     * Goes through toJsonObject, so the script object has the same shape as the JSON form.
     */
    public Object toJSObject(DoipMessage msg) {
        JsonObject jo = toJsonObject(msg);
        return JSONTool.convertJsonElementToMirror(jo);
    }

    public JsonObject toJsonObject(DoipMessage msg) {
        JsonDoipMessage jsonMsg = JsonDoipMessage.fromDoipMessage(msg);
        return org.syrorio.sc.util.JsonUtil.parseObjectAsJsonObject(jsonMsg);
    }

    /**
     * The returned callback calls function with the result message first and the bound args after
     * it. E.g. args (a, b) give [result, a, b], and no args give [result].
     */
    public DoipMessageCallback wrapCallback(ScriptFunction function, Object...args){
        return (DoipMessage result)->{
            Object[] newArr = null;
            if (args != null && args.length>0) {
                newArr = new Object[args.length + 1];
                newArr[0] = result;
                System.arraycopy(args, 0, newArr, 1, args.length);
            }else{
                newArr=new Object[1];
                newArr[0]=result;
            }
            engine.invokeFunctionWithObject(function, newArr);
        };
    }

    public DoipResponseCode getResponseCode(String codeStr){
        return DoipResponseCode.getDoResponse(codeStr);
    }
}
