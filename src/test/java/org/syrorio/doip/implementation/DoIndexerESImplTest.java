/*
 * Runs the shared index, search and delete checks from DoIndexerLuceneImplTest against
 * DoIndexerESImpl, with an ElasticsearchStandIn on a free port. A second test submits 200 index
 * calls from an 8-thread pool to one indexer and checks that search then counts all 200.
 */
package org.syrorio.doip.implementation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.stubs.es.ElasticsearchStandIn;

public class DoIndexerESImplTest {

    @Test
    public void indexSearchDelete() throws Exception {
        // Port 0 lets it pick a free port, read back with getPort.
        ElasticsearchStandIn es = new ElasticsearchStandIn(0);
        es.start();
        try {
            DoIndexerESImpl indexer = new DoIndexerESImpl("dos", "http://127.0.0.1:" + es.getPort());
            DoIndexerLuceneImplTest.indexSearchDelete(indexer);
            // The indexer's client is closed before the server behind it stops.
            indexer.client.close();
        } finally {
            es.stop();
        }
    }

    /** Server threads share one indexer: objects indexed at the same time each keep their own id. */
    @Test
    public void concurrentIndexingKeepsEveryObject() throws Exception {
        ElasticsearchStandIn es = new ElasticsearchStandIn(0);
        es.start();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            DoIndexerESImpl indexer = new DoIndexerESImpl("dos", "http://127.0.0.1:" + es.getPort());
            List<Future<Boolean>> created = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                DigitalObject d = new DigitalObject("86.5000.470/do.item" + i, DoType.Metadata);
                // Each task captures its own object d, so every id from item0 to item199 is
                // indexed once.
                created.add(pool.submit(() -> indexer.indexDigitalObject(d)));
            }
            for (Future<Boolean> f : created)
                assertEquals(true, f.get());
            // A page size of 500 is above 200, so the count is not cut short by paging.
            assertEquals(200, indexer.search(new SearchParameter("*", 0, 500, "", "id")).size);
            indexer.client.close();
        } finally {
            pool.shutdown();
            es.stop();
        }
    }
}
