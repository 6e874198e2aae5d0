/*
 * Contract for a search index over digital objects: add one as an object or as raw JSON under a
 * handle, query it with paging parameters, and delete by id.
 */
package org.syrorio.doip.implementation;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;

import java.io.IOException;

public interface DoIndexer {
    boolean indexDigitalObject(DigitalObject doc) throws IOException;

    boolean indexJson(String handle, String doc) throws IOException;

    SearchResult search(SearchParameter searchParameter) throws IOException;

    boolean deleteDigitalObject(String id);
}
