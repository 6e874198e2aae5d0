/*
 * Keeps one AuditDoipClient per repository address in two process-wide concurrent maps and hands
 * them out, reconnecting on demand. getClientByUrl creates a client lazily through
 * createWithoutConnect and uses putIfAbsent to pick one winner when threads race. It then blocks
 * for up to two seconds in ConnectionUtil.tryReconnectSync. getFastClientByUrl adds a second map
 * keyed by another address on top of it, and the callback overload hands the work to a task pool
 * instead. closeAll closes the connected clients in both maps and then empties them.
 */
package org.syrorio.doip.cluster.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.cluster.callback.ClientReadyCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.entity.ReconnectReqPack;

public class AuditDoipClientCacheUtil {
    static Logger LOGGER = LogManager.getLogger(AuditDoipClientCacheUtil.class);
    /**
     * Keyed by repository address and shared by every caller in the process.
     */
    public static final Map<String, AuditDoipClient> clientCache = new ConcurrentHashMap<>();

    /**
     * Keyed by previousAddress; its values come from getClientByUrl, so an entry here is often the
     * very object stored in clientCache and closeAll may meet it in both loops.
     */
    public static final Map<String, AuditDoipClient> fastClientCache = new ConcurrentHashMap<>();

    /**
     * 从缓存里找，若命中，返回之
     * 从缓存里找，没命中，建立连接串，放入缓存
     * 返回一个超时连接，连接等待一定时间
     *
     * @param address
     * @param version
     */
    public static AuditDoipClient getClientByUrl(String address, String version) {
        if (address == null && version == null) return null;
        AuditDoipClient doipClientImpl = clientCache.get(address);
        if (doipClientImpl == null) {
            doipClientImpl = createWithoutConnect(address);
            // Two threads that miss at once each build a client; putIfAbsent keeps the first, and
            // the loser switches to it, so all callers for one address share a single client and
            // the discarded one was never connected.
            AuditDoipClient existingClient = clientCache.putIfAbsent(address, doipClientImpl);
            if (existingClient != null) doipClientImpl = existingClient;
        }
        try {
            // Runs on a cache hit too, so a dropped connection is restored; it waits at most 2000
            // ms, and a failed or slow attempt still returns the client, possibly unconnected.
            ConnectionUtil.tryReconnectSync(doipClientImpl, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doipClientImpl;
    }

    public static void getClientByUrl(String address, String version, ClientReadyCallback callback) {
        // Returns at once; the lookup and connect run on DoaClusterClient.taskPool, with the
        // callback carried inside the pack.
        ReconnectReqPack pack = new ReconnectReqPack(address, version, callback);
        DoaClusterClient.taskPool.execute(pack);
    }

    public static AuditDoipClient createWithoutConnect(String address) {
        // Built with AuditType.None and without opening a connection; only the repository URL is
        // set, so connecting is left to the reconnect helpers.
        AuditDoipClient doipClientImpl = new AuditDoipClient(AuditConfig.newInstance(null, AuditType.None, null), null);
        LOGGER.info("connect to:" + address);
        doipClientImpl.setRepoUrl(address);
        return doipClientImpl;
    }

    /**
     * 从缓存里找，若命中，返回之
     * 从缓存里找，没命中，建立连接串，放入缓存
     * 返回一个超时连接，连接等待一定时间
     *
     * @param previousAddress
     * @param address
     * @param version
     */
    public static AuditDoipClient getFastClientByUrl(String previousAddress, String address, String version) {
        // A hit returns without any reconnect attempt, unlike getClientByUrl; a second call with
        // the same previousAddress but a different address still gets the first client.
        AuditDoipClient existingConn = fastClientCache.get(previousAddress);
        if (existingConn != null) {
            return existingConn;
        }
        AuditDoipClient newGetClient = getClientByUrl(address, version);
        if (newGetClient == null) return null;

        // Same race handling as getClientByUrl, but keyed by previousAddress rather than address.
        existingConn = fastClientCache.putIfAbsent(previousAddress, newGetClient);
        return (existingConn == null) ? newGetClient : existingConn;
    }

    public static void closeAll() {
        for (AuditDoipClient client : clientCache.values()) {
            try {
                if (client.isConnected()) {
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (AuditDoipClient client : fastClientCache.values()) {
            try {
                if (client.isConnected()) {
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The maps are cleared only after both loops, and a close failure is printed and skipped,
        // so one bad client doesn't stop the others from closing.
        clientCache.clear();
        fastClientCache.clear();
    }
}
