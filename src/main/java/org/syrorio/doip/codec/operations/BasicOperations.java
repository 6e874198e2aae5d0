/*
 * Lists the DOIP basic operations with their wire identifiers and maps an incoming identifier back
 * to an operation.
 */
package org.syrorio.doip.codec.operations;

public enum BasicOperations {
    Hello("0.DOIP/Op.Hello"),
    ListOps("0.DOIP/Op.ListOperations"),
    Retrieve("0.DOIP/Op.Retrieve"),
    Create("0.DOIP/Op.Create"),
    Update("0.DOIP/Op.Update"),
    Delete("0.DOIP/Op.Delete"),
    Search("0.DOIP/Op.Search"),
    Publish("0.DOIP/Op.Publish"),
    Subscribe("0.DOIP/Op.Subscribe"),
    Unknown("0.DOIP/Op.Unknown");

    private final String name;

    BasicOperations(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The operation whose wire name is opName, else Unknown. */
    public static BasicOperations getDoOp(String opName) {
        // An exact, case-sensitive match on the wire name only: "0.DOIP/Op.Retrieve" gives
        // Retrieve, but "Retrieve" or null falls through to Unknown.
        for (BasicOperations op : values())
            if (op.name.equals(opName)) return op;
        return Unknown;
    }
}
