/*
 * Endpoint description read from JSON by Gson, which fills the package-private fields by matching
 * key names. Keys missing from the JSON leave their fields null. getURI returns the address field.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;

public class EndpointInfo {
    String date;
    String name;
    String doId;
    String address;
    String pubKey;
    String version;

    public static EndpointInfo fromJson(String data) {
        return new Gson().fromJson(data, EndpointInfo.class);
    }

    public String getDoId() {
        return doId;
    }

    public String getName() {
        return name;
    }

    public String getURI() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    public String getPubKey() {
        return pubKey;
    }
}
