/*
 * Limits how many admitted requests may be outstanding at once. Each pass adds to an input count,
 * each maintainFlowControl call adds to an output count, and the gap between them may not exceed
 * the threshold.
 */
package org.syrorio.doip.cluster.flowcontrol.core;

import java.util.concurrent.atomic.AtomicLong;

import org.syrorio.doip.cluster.flowcontrol.FlowControl;

/**
 * 可用于短时间波动情况下的流控，实现简单，无需维护次, 定时器
 */
public class RateThresholdFlowControl implements FlowControl {
  /**
   * 输入占用计数器
   */
  private final AtomicLong inputCounter = new AtomicLong(0);
  /**
   * 输出占用计数器
   */
  private final AtomicLong outputCounter = new AtomicLong(0);
  /**
   * 默认阈值
   */
  private static final long DEFAULT_THRESHOLD = 1000;
  /**
   * 阈值
   */
  private final long threshold;

  public RateThresholdFlowControl() {
    this(DEFAULT_THRESHOLD);
  }

  public RateThresholdFlowControl(long threshold) {
    this.threshold = threshold;
  }

  @Override
  public boolean enableRequestPass() {
    // The increment comes first so concurrent callers each claim their own slot, and a refusal
    // gives it back. With threshold 1000 and output 0, the 1000th pass sees 1000 and passes; the
    // next sees 1001 and is undone.
    long currentInput = inputCounter.incrementAndGet();
    long currentOutput = outputCounter.get();
    boolean pass = currentInput - currentOutput <= threshold;
    if (!pass) {
      inputCounter.decrementAndGet();
    }
    return pass;
  }

  @Override
  public void maintainFlowControl() {
    outputCounter.incrementAndGet();
  }
}
