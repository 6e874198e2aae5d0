package org.syrorio.sc.bean;

/**
 * How a DDO picks its target members for one operation: a built-in rule (useDefault) or, when
 * useDefault is null, the script function funcName. param is a dotted JSON path for byJsonPropHash.
 */
public class RouteInfo {
    public enum DefaultRoute { byRequester, byArgHash, byJsonPropHash }

    public DefaultRoute useDefault;
    public String funcName;
    /**
     * Dotted JSON path such as a.b.c, used by byJsonPropHash.
     */
    public String param;
}
