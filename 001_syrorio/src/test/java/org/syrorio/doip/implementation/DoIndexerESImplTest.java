package org.syrorio.doip.implementation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.core.model.metadata.SearchResult;
import org.syrorio.stubs.es.ElasticsearchStandIn;

public class DoIndexerESImplTest {

    @Test
    public void indexSearchDelete() throws Exception {
        ElasticsearchStandIn es = new ElasticsearchStandIn(0);
        es.start();
        try {
            DoIndexerESImpl indexer = new DoIndexerESImpl("dos", "http://127.0.0.1:" + es.getPort());
            DigitalObject apple = new DigitalObject("86.5000.470/do.apple", DoType.Metadata);
            apple.addAttribute("title", "red apple");
            DigitalObject pear = new DigitalObject("86.5000.470/do.pear", DoType.Metadata);
            pear.addAttribute("title", "green pear");
            indexer.indexDigitalObject(apple);
            indexer.indexDigitalObject(pear);

            SearchResult ids = indexer.search(new SearchParameter("apple", 0, 10, "", "id"));
            assertEquals(1, ids.size);
            assertEquals(apple.id, ids.results.get(0).getAsString());
            SearchResult full = indexer.search(new SearchParameter("attributes.title:pear", 0, 10, "", "full"));
            assertEquals(pear.id, full.results.get(0).getAsJsonObject().get("id").getAsString());

            indexer.deleteDigitalObject(apple.id);
            assertEquals(0, indexer.search(new SearchParameter("apple", 0, 10, "", "id")).size);
            indexer.client.close();
        } finally {
            es.stop();
        }
    }
}
