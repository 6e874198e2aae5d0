/*
 * Wraps a route-result callback with a timer: if no result arrives within numOfSeconds, the
 * wrapped callback receives null.
 */
package org.syrorio.doip.cluster.callback;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.concurrent.TimeUnit;

import org.syrorio.doip.endpoint.client.ResponseWait;

public class AutoCancelRouteResultCallback extends CookieJSResultCallback<String[]> {
  private final AsyncJSResultCallback<String[]> originalCallback;
  Timeout timeout;

  public AutoCancelRouteResultCallback(CookieJSResultCallback<String[]> original, int numOfSeconds) {
    super(original.cookie);
    this.originalCallback = original;
    TimerTask tt = timeout -> {
      this.timeout = null;
      this.originalCallback.onResult(null);
    };
    timeout = ResponseWait.HASHED_WHEEL_TIMER.newTimeout(tt, numOfSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void onResult(String[] result) {
    // Once the timer has fired, timeout is null and a late result is dropped, so the wrapped
    // callback is called at most once per path.
    if (timeout != null) {
      timeout.cancel();
      originalCallback.onResult(result);
    }
  }
}
