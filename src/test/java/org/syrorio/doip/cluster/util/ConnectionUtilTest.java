package org.syrorio.doip.cluster.util;

import static org.junit.Assert.assertFalse;
import static org.syrorio.doip.audit.server.RepoTestBed.freePort;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.syrorio.doip.audit.client.AuditDoipClient;

public class ConnectionUtilTest {
    @Test
    public void reconnectThatOutlastsTheWaitKeepsOnePermit() throws Exception {
        AuditDoipClient client = AuditDoipClientCacheUtil.createWithoutConnect("tcp://127.0.0.1:" + freePort());
        // another reconnect holds the client's permit past the wait
        client.rwLock.acquire();
        ConnectionUtil.tryReconnectSync(client, 200);
        client.rwLock.release();
        ConnectionUtil.tryReconnectSync(client, 20000);
        // the first worker may still hold the permit; once both have ended only one may exist
        assertFalse(client.rwLock.tryAcquire(2, 1, TimeUnit.SECONDS));
    }
}
