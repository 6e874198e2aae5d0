package org.syrorio.doip.implementation;

import org.junit.Test;
import org.syrorio.stubs.es.ElasticsearchStandIn;

public class DoIndexerESImplTest {

    @Test
    public void indexSearchDelete() throws Exception {
        ElasticsearchStandIn es = new ElasticsearchStandIn(0);
        es.start();
        try {
            DoIndexerESImpl indexer = new DoIndexerESImpl("dos", "http://127.0.0.1:" + es.getPort());
            DoIndexerLuceneImplTest.indexSearchDelete(indexer);
            indexer.client.close();
        } finally {
            es.stop();
        }
    }
}
