package org.syrorio.sc.bean;

/** The script function that splits one request into one message per target member. */
public class ForkInfo {
    /**
     * The name of the script function; this class holds no other fork settings.
     */
    public String funcName;
}
