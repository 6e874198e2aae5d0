package org.syrorio.doip.cluster.util;

import static org.junit.Assert.assertEquals;
import static org.syrorio.doip.audit.server.RepoTestBed.freePort;

import org.junit.Test;
import org.syrorio.doip.audit.client.AuditDoipClient;

public class ConnectionUtilTest {
    @Test
    public void reconnectThatOutlastsTheWaitKeepsOnePermit() throws Exception {
        AuditDoipClient client = AuditDoipClientCacheUtil.createWithoutConnect("tcp://127.0.0.1:" + freePort());
        // another reconnect holds the client's permit past the wait
        client.rwLock.acquire();
        // Times out after 200 ms because the permit is held above.
        ConnectionUtil.tryReconnectSync(client, 200);
        client.rwLock.release();
        // this one runs after the waiting worker has taken and given back the permit
        ConnectionUtil.tryReconnectSync(client, 20000);
        // Exactly one permit left proves the timed-out call and its worker neither released twice
        // nor kept the permit.
        assertEquals(1, client.rwLock.availablePermits());
    }
}
