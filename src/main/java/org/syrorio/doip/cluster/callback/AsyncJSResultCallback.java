/*
 * Receives the result of an asynchronous script call.
 */
package org.syrorio.doip.cluster.callback;

public interface AsyncJSResultCallback<T> {
  void onResult(T result);
}
