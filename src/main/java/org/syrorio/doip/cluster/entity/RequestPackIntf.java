/*
 * Base for runnable request tasks ordered by getPriority, with compareTo putting smaller values
 * first.
 */
package org.syrorio.doip.cluster.entity;

public abstract class RequestPackIntf implements Comparable<RequestPackIntf>, Runnable {
  public abstract long getPriority();

  public int compareTo(RequestPackIntf o) {
    return Long.compare(this.getPriority(), o.getPriority());
  }
}
