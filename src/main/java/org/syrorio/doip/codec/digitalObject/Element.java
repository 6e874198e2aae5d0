package org.syrorio.doip.codec.digitalObject;

public class Element {
    public String id;
    public String type;
    /**
     * Carried as Base64 text when serialized with DoipGson.
     */
    private byte[] data;

    public Element(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // Keeps the caller's array itself, not a copy.
        this.data = data;
    }

    /** Keeps the element's id and type, drops its bytes (for replies without element data). */
    public void excludeData() {
        data = null;
    }
}
