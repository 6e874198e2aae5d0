/*
 * Maps each DOIP status outcome to its wire identifier string, and looks a status up from either
 * that identifier or the Java constant name.
 */
package org.syrorio.doip.codec.doipMessage;

public enum DoipResponseCode {
    Success("0.DOIP/Status.001"),
    Invalid("0.DOIP/Status.101"),
    UnAuth_Client("0.DOIP/Status.102"),
    Declined("0.DOIP/Status.103"),
    DoNotFound("0.DOIP/Status.104"),
    DoAlreadyExist("0.DOIP/Status.105"),
    MoreThanOneErrors("0.DOIP/Status.106"),
    DelegateRequired("0.DOIP/Status.301"),
    UnKnownError("0.DOIP/Status.500");

    private final String name;

    DoipResponseCode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Takes the wire name or the constant's name; null when neither matches. */
    public static DoipResponseCode getDoResponse(String name) {
        // A linear scan over all constants: both "0.DOIP/Status.104" and "DoNotFound" give
        // DoNotFound, while null or an unknown string matches nothing and yields null.
        for (DoipResponseCode code : values())
            if (code.name.equals(name) || code.name().equals(name)) return code;
        return null;
    }
}
