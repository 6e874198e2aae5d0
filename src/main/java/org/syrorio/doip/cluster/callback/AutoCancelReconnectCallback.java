package org.syrorio.doip.cluster.callback;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.endpoint.client.ResponseWait;

/**
 * Forwards to the wrapped callback at most once per path. If the timer fires first, it nulls the
 * timeout, and a later onReady is then ignored.
 */
public class AutoCancelReconnectCallback implements ClientReadyCallback {
  private final ClientReadyCallback originalCallback;
  Timeout timeout;

  public AutoCancelReconnectCallback(AuditDoipClient doipClient, ClientReadyCallback original, int numOfSeconds) {
    this.originalCallback = original;
    // on timeout: report the client as ready; the client's lock stays with the reconnect that
    // took it, which releases it when done
    TimerTask tt = timeout -> {
      this.timeout = null;
      if (this.originalCallback != null)
        this.originalCallback.onReady(doipClient);
    };
    timeout = ResponseWait.HASHED_WHEEL_TIMER.newTimeout(tt, numOfSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void onReady(AuditDoipClient result) {
    // A null timeout means the timer already fired and the wrapped callback was already notified.
    if (timeout != null) {
      timeout.cancel();
      if (originalCallback != null)
        originalCallback.onReady(result);
    }
  }
}
