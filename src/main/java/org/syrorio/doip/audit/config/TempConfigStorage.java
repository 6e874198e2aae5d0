/*
 * Keeps an endpoint configuration in memory only: the JSON text is parsed once at construction,
 * store replaces it, and each typed load maps the current object afresh.
 */
package org.syrorio.doip.audit.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.syrorio.doip.audit.EndpointConfig;

public class TempConfigStorage implements ConfigStorage {
    JsonObject content;

    public TempConfigStorage(String json) {
        // The input must be a JSON object; any other JSON value makes construction throw.
        this.content = JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    public JsonObject load() {
        return content;
    }

    @Override
    public EndpointConfig loadAsEndpointConfig() {
        return new Gson().fromJson(content, EndpointConfig.class);
    }

    @Override
    public void store(JsonObject jsonObject) {
        this.content = jsonObject;
    }
}
