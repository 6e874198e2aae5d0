/*
 * Admits requests while tokens remain, taking one per request, while a single-thread scheduler
 * adds rate tokens every second, capped at capacity. The bucket starts full, so a burst of up to
 * capacity requests can pass before the refill rate governs. enableRequestPass and tryConsume take
 * a token in the same way.
 */
package org.syrorio.doip.cluster.flowcontrol.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.syrorio.doip.cluster.flowcontrol.FlowControl;

/**
 * 原理：根据token的发放速率和桶的大小实现流量控制，类似于生产者-消费者模型，生产者的速率是固定的
 */
public class TokenBucketFlowControl implements FlowControl {
  private final long capacity; // 桶的容量
  private final long rate; // 每秒钟放入桶中的令牌数
  private final AtomicLong tokens; // 桶中当前的令牌数

  public TokenBucketFlowControl(long capacity, long rate) {
    this.capacity = capacity;
    this.rate = rate;
    // The refill task starts from the constructor, with its first run at once.
    this.tokens = new AtomicLong(capacity);

    // 启动一个线程定期放入令牌
    startRefillTask();
  }

  public boolean tryConsume() {
    long currentTokens = tokens.get();
    if (currentTokens > 0) {
      // The token is taken only if the count is unchanged since it was read; if another thread
      // changed it meanwhile, this returns false rather than retrying.
      return tokens.compareAndSet(currentTokens, currentTokens - 1);
    } else {
      return false;
    }
  }

  private void startRefillTask() {
    ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
    executor.scheduleAtFixedRate(
        () -> {
          long currentTokens = tokens.get();
          // With capacity 10, rate 3 and 8 tokens, the refill sets 10, not 11. If a request takes
          // a token between this read and the write, the compare-and-set leaves the count as it
          // is.
          long newTokens = Math.min(capacity, currentTokens + rate);
          tokens.compareAndSet(currentTokens, newTokens);
        },
        0,
        1,
        TimeUnit.SECONDS);
  }

  @Override
  public boolean enableRequestPass() {
    long currentTokens = tokens.get();
    if (currentTokens > 0) {
      return tokens.compareAndSet(currentTokens, currentTokens - 1);
    } else {
      return false;
    }
  }

  @Override
  public void maintainFlowControl() {}
}
