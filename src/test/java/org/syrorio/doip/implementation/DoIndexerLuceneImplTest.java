/*
 * Checks indexing, search and delete against DoIndexerLuceneImpl in a temporary folder. The static
 * indexSearchDelete takes any DoIndexer, so the Elasticsearch test reuses the same steps and
 * assertions.
 */
package org.syrorio.doip.implementation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;

public class DoIndexerLuceneImplTest {

    @Test
    public void indexSearchDelete() throws Exception {
        Path dir = Files.createTempDirectory("index");
        try {
            indexSearchDelete(new DoIndexerLuceneImpl(dir.toString()));
        } finally {
            // Reverse order deletes files before the folders that hold them.
            Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Indexes two objects, search finds the right one (ids or full), delete removes it. */
    static void indexSearchDelete(DoIndexer indexer) throws Exception {
        DigitalObject apple = new DigitalObject("86.5000.470/do.apple", DoType.Metadata);
        apple.addAttribute("title", "red apple");
        DigitalObject pear = new DigitalObject("86.5000.470/do.pear", DoType.Metadata);
        pear.addAttribute("title", "green pear");
        indexer.indexDigitalObject(apple);
        indexer.indexDigitalObject(pear);

        // "apple" matches one object only; in "id" mode each result is the bare id string.
        SearchResult ids = indexer.search(new SearchParameter("apple", 0, 10, "", "id"));
        assertEquals(1, ids.size);
        assertEquals(apple.id, ids.results.get(0).getAsString());
        // In "full" mode each result is a JSON object, read here through its "id" field.
        SearchResult full = indexer.search(new SearchParameter("attributes.title:pear", 0, 10, "", "full"));
        assertEquals(pear.id, full.results.get(0).getAsJsonObject().get("id").getAsString());
        // Even with a page size of 0, size is expected to be 1.
        assertEquals(1, indexer.search(new SearchParameter("pear", 0, 0, "", "id")).size); // no page size given

        indexer.deleteDigitalObject(apple.id);
        // Once apple is deleted, the same search finds nothing.
        assertEquals(0, indexer.search(new SearchParameter("apple", 0, 10, "", "id")).size);
    }
}
