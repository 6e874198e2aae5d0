/*
 * Types of digital objects, each with the "0.TYPE/..." identifier that getName returns.
 */
package org.syrorio.doip.codec.digitalObject;

public enum DoType {
    DO("0.TYPE/DO"),
    Metadata("0.TYPE/DO.Metadata"),
    User("0.TYPE/DO.User"),
    DOIPServiceInfo("0.TYPE/DOIPServiceInfo"),
    UnKnown("0.TYPE/DO.UnKnown");

    private final String name;

    DoType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
