package wrp.jdk.nashorn.api.scripting;

import com.google.gson.JsonElement;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.runtime.ScriptFunction;
import org.syrorio.doip.cluster.callback.AsyncJSResultCallback;
import org.syrorio.doip.cluster.engine.DigestUtil;
import org.syrorio.doip.cluster.engine.DoaClientUtil;
import org.syrorio.doip.cluster.engine.DoipMessageUtil;
import org.syrorio.doip.cluster.engine.IdentifierUtil;
import org.syrorio.doip.cluster.engine.JsonUtil;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.cluster.util.JSONTool;

/**
 * A replacement for the outside engine-utility class: one Nashorn engine (nashorn-core) bound to
 * one DDO. It evaluates the DDO's script functions (accessRules.functions, name to source) and
 * gives scripts the helpers of cluster/engine as globals: doipClusterUtil (IdentifierUtil: the
 * DDO's members and record), doaClientUtil, doipMessageUtil, jsonUtil, digestUtil and javaUtil.
 * Gson arguments reach scripts as plain script objects; calls into the engine are serialised.
 */
public class NashornScriptEngineUtil {
    static Logger LOGGER = LogManager.getLogger(NashornScriptEngineUtil.class);
    private static final ExecutorService ASYNC_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final ScriptEngine engine;
    private final ScriptObjectMirror json;
    public IdentifierUtil doipClusterUtil;

    public NashornScriptEngineUtil(DDOEntity ddo) {
        engine = new NashornScriptEngineFactory().getScriptEngine();
        json = (ScriptObjectMirror) engine.get("JSON");
        doipClusterUtil = new IdentifierUtil(ddo);
        engine.put("doipClusterUtil", doipClusterUtil);
        engine.put("doaClientUtil", new DoaClientUtil(ddo == null ? null : ddo.getDoaClient()));
        engine.put("doipMessageUtil", new DoipMessageUtil(this));
        engine.put("jsonUtil", new JsonUtil());
        engine.put("digestUtil", new DigestUtil());
        try {
            engine.eval("var javaUtil = Java.type('org.syrorio.doip.cluster.engine.JavaUtil');"
                    + "function __callFunction(f, args) { return f.apply(null, Java.from(args)); }");
            JsonElement functions = ddo == null ? null : ddo.getAccessRules().get("functions");
            if (functions != null && functions.isJsonObject())
                for (String name : functions.getAsJsonObject().keySet())
                    evalFunction(functions.getAsJsonObject().get(name).getAsString());
        } catch (ScriptException e) {
            throw new IllegalArgumentException("DDO functions cannot be evaluated: " + e.getMessage(), e);
        }
    }

    public synchronized void evalFunction(String js) throws ScriptException {
        engine.eval(js);
    }

    /**
     * Calls a global script function and converts its result to type (a script array to a Java
     * array, a number to Integer, a script object to a Gson tree).
     */
    @SuppressWarnings("unchecked")
    public <T> T invokeFunction(String funcName, Class<T> type, Object... args)
            throws ScriptException, NoSuchMethodException {
        Object[] scriptArgs = new Object[args.length];
        Object result;
        synchronized (this) {
            for (int i = 0; i < args.length; i++)
                scriptArgs[i] = args[i] instanceof JsonElement ? json.callMember("parse", args[i].toString()) : args[i];
            result = ((Invocable) engine).invokeFunction(funcName, scriptArgs);
        }
        return (T) convert(result, type);
    }

    /**
     * Runs the function on a worker thread and hands its result, converted to the callback's type
     * argument, to cb. A missing function throws here; a failing one is logged and cb gets null.
     */
    @SuppressWarnings("unchecked")
    public <T> void invokeFunctionWithObjectAsync(String funcName, AsyncJSResultCallback<T> cb, Object... args)
            throws NoSuchMethodException {
        Object func = engine.get(funcName);
        if (!(func instanceof ScriptObjectMirror) || !((ScriptObjectMirror) func).isFunction())
            throw new NoSuchMethodException("no script function: " + funcName);
        Class<T> type = (Class<T>) resultType(cb.getClass());
        ASYNC_POOL.execute(() -> {
            T result = null;
            try {
                result = invokeFunction(funcName, type, args);
            } catch (Exception e) {
                LOGGER.error("script function " + funcName + " failed", e);
            }
            cb.onResult(result);
        });
    }

    /**
     * Calls a script function value kept by Java (e.g. a callback a script handed over), from any
     * thread; failures are logged and give null.
     */
    public Object invokeFunctionWithObject(ScriptFunction function, Object... args) {
        try {
            synchronized (this) {
                return ((Invocable) engine).invokeFunction("__callFunction", function, args);
            }
        } catch (Exception e) {
            LOGGER.error("script callback failed", e);
            return null;
        }
    }

    private static Object convert(Object result, Class<?> type) {
        if (result == null || ScriptObjectMirror.isUndefined(result))
            return null;
        if (type == null || type.isInstance(result))
            return result;
        if (type == Integer.class && result instanceof Number)
            return ((Number) result).intValue();
        if (result instanceof ScriptObjectMirror) {
            if (JsonElement.class.isAssignableFrom(type))
                return JSONTool.convertMirrorToJson((ScriptObjectMirror) result);
            return ((ScriptObjectMirror) result).to(type);
        }
        throw new ClassCastException(result.getClass().getName() + " is no " + type.getName());
    }

    /** The type argument the callback's class gives AsyncJSResultCallback, or null for a lambda. */
    private static Class<?> resultType(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type[] supers = new Type[c.getGenericInterfaces().length + 1];
            supers[0] = c.getGenericSuperclass();
            System.arraycopy(c.getGenericInterfaces(), 0, supers, 1, supers.length - 1);
            for (Type t : supers)
                if (t instanceof ParameterizedType
                        && AsyncJSResultCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())
                        && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class)
                    return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
        }
        return null;
    }
}
