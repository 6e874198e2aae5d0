package org.syrorio.sc.bean;

/**
 * How a DDO joins its members' replies for one operation: a built-in rule (useDefault) or, when
 * useDefault is null, the script function joinFuncName. The replies to wait for are joinCount
 * (0 means all), or the result of joinCountFuncName.
 */
public class JoinInfo {
    /**
     * The built-in rules, used when useDefault is set.
     */
    public enum DefaultJoin { add, multiply }

    public DefaultJoin useDefault;
    public String joinFuncName;
    public String joinCountFuncName;
    /**
     * 0 means wait for every member's reply.
     */
    public int joinCount;
}
