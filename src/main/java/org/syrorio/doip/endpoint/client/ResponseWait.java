package org.syrorio.doip.endpoint.client;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The callbacks waiting for replies, by requestID; each wait ends with the reply or a timeout response. */
public class ResponseWait {
    /**
     * One timer is shared by all instances; its thread is a daemon, so pending timeouts do not
     * keep the JVM running.
     */
    public static final HashedWheelTimer HASHED_WHEEL_TIMER =
            new HashedWheelTimer(new DefaultThreadFactory("doip-response-wait", true));

    final Map<Integer, Waiting> waiting = new ConcurrentHashMap<>();

    static class Waiting {
        final DoipMessageCallback cb;
        Timeout timeout;

        Waiting(DoipMessageCallback cb) {
            this.cb = cb;
        }
    }

    public void add(int requestID, DoipMessageCallback cb, int timeoutSeconds) {
        Waiting w = new Waiting(cb);
        waiting.put(requestID, w);
        // The entry is stored before the timer is scheduled, so a timeout that fires finds it.
        w.timeout = HASHED_WHEEL_TIMER.newTimeout(
                t -> answer(requestID, DoipMessageFactory.createTimeoutResponse(requestID)), timeoutSeconds, TimeUnit.SECONDS);
    }

    /** Hands reply to the callback waiting for its requestID; false when none waits (late or unknown reply). */
    public boolean answer(int requestID, DoipMessage reply) {
        // The reply and the timeout both go through remove, so only the first one gets the entry
        // and the other gets false.
        Waiting w = waiting.remove(requestID);
        if (w == null) return false;
        // timeout is still null when the reply arrives before newTimeout has returned.
        if (w.timeout != null) w.timeout.cancel();
        if (w.cb != null) w.cb.onResult(reply);
        return true;
    }
}
