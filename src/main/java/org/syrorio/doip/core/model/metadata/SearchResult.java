/*
 * Holds a search answer: a size count plus results that mix bare id strings and whole JSON
 * documents, in the order they were added.
 */
package org.syrorio.doip.core.model.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SearchResult {
    public int size;
    public JsonArray results = new JsonArray();

    public void addItem(String id) {
        results.add(id);
    }

    public void addItem(JsonObject doc) {
        results.add(doc);
    }
}
