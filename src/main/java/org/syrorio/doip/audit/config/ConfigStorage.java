/*
 * Contract for loading and storing an endpoint configuration, either as raw JSON or as a typed
 * EndpointConfig.
 */
package org.syrorio.doip.audit.config;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.EndpointConfig;

public interface ConfigStorage {
    JsonObject load();

    EndpointConfig loadAsEndpointConfig();

    void store(JsonObject jsonObject);
}
