/*
 * Callers bump an atomic counter from any thread through inc. Once the thread is started, run
 * samples the counter every five seconds until interrupted.
 */
package org.syrorio.dogp.sample;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Counts received messages; a daemon thread logs the total and the rate of each 5 s that saw any. */
public class RecvCounter extends Thread {
  static Logger LOGGER = LogManager.getLogger(RecvCounter.class);
  private static final long INTERVAL_MS = 5000L;
  private final AtomicLong count = new AtomicLong();

  public RecvCounter(String name) {
    super(name);
    setDaemon(true);
  }

  public void inc() {
    count.incrementAndGet();
  }

  @Override
  public void run() {
    long last = 0;
    while (true) {
      try {
        Thread.sleep(INTERVAL_MS);
      } catch (InterruptedException e) {
        // An interrupt is the only way out of the loop.
        return;
      }
      long now = count.get();
      // Quiet intervals log nothing. Going from 1000 to 2000 in one interval logs rate 200.0/s.
      if (now != last) {
        LOGGER.info(getName() + " recv:" + now + String.format(" rate:%.1f/s", (now - last) * 1000.0 / INTERVAL_MS));
      }
      last = now;
    }
  }
}
