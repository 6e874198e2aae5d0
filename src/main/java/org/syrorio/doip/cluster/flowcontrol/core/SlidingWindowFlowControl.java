/*
 * Admits at most maxRequests requests within any span of windowDuration milliseconds by keeping
 * the timestamp of each admitted request in a deque. Before each decision, timestamps at or before
 * the window start are dropped from the front. The request is admitted only if fewer than
 * maxRequests timestamps remain.
 */
package org.syrorio.doip.cluster.flowcontrol.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.syrorio.doip.cluster.flowcontrol.FlowControl;

// Sliding Window Request Limiter
public class SlidingWindowFlowControl implements FlowControl {
    private final int maxRequests;
    private final long windowDuration;
    private final Deque<Long> requestTimestamps;

    public SlidingWindowFlowControl(int windowSize, int maxRequests, long windowDuration) {
        this.maxRequests = maxRequests;
        this.windowDuration = windowDuration;
        // windowSize only sets the deque's starting capacity, not the limit.
        this.requestTimestamps = new ArrayDeque<>(windowSize);
    }

    private void removeOutdatedRequests(long currentTimestamp) {
        long windowStartTimestamp = currentTimestamp - windowDuration;
        // Timestamps are appended in time order, so expired ones sit at the front. With a 1000 ms
        // window and maxRequests 3, passes at 0, 100 and 200 fill it and one at 300 is refused. At
        // 1000 the entry at 0 equals the window start and is removed, freeing a slot.
        while (!requestTimestamps.isEmpty() && requestTimestamps.peekFirst() <= windowStartTimestamp) {
            requestTimestamps.pollFirst();
        }
    }

    /**
     * Synchronized, so the expiry check and append happen as one step for concurrent callers.
     */
    public synchronized boolean allowRequest() {
        long currentTimestamp = System.currentTimeMillis();
        removeOutdatedRequests(currentTimestamp);

        if (requestTimestamps.size() < maxRequests) {
            requestTimestamps.addLast(currentTimestamp);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean enableRequestPass() {
        long currentTimestamp = System.currentTimeMillis();
        removeOutdatedRequests(currentTimestamp);
        if (requestTimestamps.size() < maxRequests) {
            requestTimestamps.addLast(currentTimestamp);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void maintainFlowControl() {
        // Sliding window request limiter does not need to maintain state,
        // as the request timestamps are automatically removed by the removeOutdatedRequests method.
    }

}
