/*
 * Reconnects AuditDoipClient instances on a private pool of eight daemon threads, and each
 * client's rwLock lets only one reconnect run at a time for that client. tryReconnectSync waits a
 * bounded time for the attempt and resets the client if it times out while the lock is still held.
 * tryReconnect runs the attempt in the background and reports through an
 * AutoCancelReconnectCallback. pushReconnectRequest disconnects and schedules a ten-second
 * reconnect when the client says it needs one, and popReconnectRequest lowers the client's timeout
 * count.
 */
package org.syrorio.doip.cluster.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.callback.AutoCancelReconnectCallback;
import org.syrorio.doip.cluster.callback.ClientReadyCallback;

public class ConnectionUtil {
    private static final Logger LOGGER = LogManager.getLogger(ConnectionUtil.class);
    /**
     * Daemon threads keep a stuck reconnect from holding the JVM open; with eight threads, at most
     * eight attempts run at once and the rest queue.
     */
    private static final ExecutorService connectionTaskPool = Executors.newFixedThreadPool(8,r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static void tryReconnectSync(AuditDoipClient doipClientImpl, long timeToWait) {
        CompletableFuture<AuditDoipClient> future = CompletableFuture.supplyAsync(() -> {
            try {
                // A concurrent caller waits here. If the first attempt succeeded, it then sees
                // isConnected as true and skips a second reconnect.
                doipClientImpl.rwLock.acquire();
                if (!doipClientImpl.isConnected()) {
                    LOGGER.info("=========ACTUALLY try reconnect to:" + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId());
                    doipClientImpl.reconnect();
                    LOGGER.info("=========ACTUALLY SUCCESS:" + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId());
                }
                return doipClientImpl;
            } catch (Exception e1) {
                // Failures are logged with the full stack trace and turned into a null result, so
                // the future completes normally and the catch below is reached on timeout or
                // interruption.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                e1.printStackTrace(new PrintStream(bo));
                LOGGER.info("failed to connect to:" + doipClientImpl.getRepoUrl() + " " + bo);
                return null;
            } finally {
                doipClientImpl.rwLock.release();
            }
        }, connectionTaskPool);
        try {
            // The returned client or null is not used here; the outcome shows only in the client's
            // own state.
            future.get(timeToWait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("============Reconnect Exception " + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId() + "============", e);
            // On timeout the worker may still hold the permit. This resets the connection; the
            // permit is released only by the worker that took it, in its finally.
            if (doipClientImpl.rwLock.availablePermits() <= 0) {
                LOGGER.error("=====Reset:" + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId() + "============", e);
                doipClientImpl.disconnectAndSet(doipClientImpl.getRepoUrl());
            }
            // On a CompletableFuture, cancel(true) does not interrupt the worker thread, so the
            // attempt may keep running until reconnect returns.
            future.cancel(true);
        }
    }
    public static void tryReconnect(AuditDoipClient doipClientImpl, long timeToWait, ClientReadyCallback callback) {
        connectionTaskPool.execute(() -> {
            // timeToWait is turned into whole seconds, so 10000 ms becomes 10.
            AutoCancelReconnectCallback autoCancelReconnectCallback = new AutoCancelReconnectCallback(doipClientImpl, callback, (int) timeToWait / 1000);
            try {
                doipClientImpl.rwLock.acquire();
                if (!doipClientImpl.isConnected()) {
                    LOGGER.info("=========ACTUALLY try reconnect to:" + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId());
                    doipClientImpl.reconnect();
                    LOGGER.info("=========ACTUALLY SUCCESS:" + doipClientImpl.getRepoUrl() + " tid:" + Thread.currentThread().getId());

                }
            } catch (Exception e) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(bo));
                LOGGER.info("failed to connect to:" + doipClientImpl.getRepoUrl() + " " + bo);
            } finally {
                doipClientImpl.rwLock.release();
                // Runs in finally after the permit is released, so onReady fires whether the
                // reconnect succeeded, failed, or was skipped because the client was already
                // connected.
                autoCancelReconnectCallback.onReady(doipClientImpl);
            }
        });
    }
    public static void popReconnectRequest(AuditDoipClient doipClient){
        if (doipClient != null) {
            // Only the client's counter changes; the connection is not touched.
            doipClient.decreaseTimeoutCount();
        }
    }
    public static void pushReconnectRequest(AuditDoipClient doipClient) {
        if (doipClient != null && doipClient.needReconnect()) {
            // Drops the connection and resets it to its own URL before the background reconnect;
            // no caller callback is passed.
            doipClient.disconnectAndSet(doipClient.getRepoUrl());
            ConnectionUtil.tryReconnect(doipClient, 10000, null);
        }
    }
}
