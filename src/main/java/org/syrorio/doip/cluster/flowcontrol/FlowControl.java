/*
 * Gate for requests: enableRequestPass admits or refuses one, and maintainFlowControl records
 * finished work where an implementation counts it.
 */
package org.syrorio.doip.cluster.flowcontrol;

public interface FlowControl {
  boolean enableRequestPass();

  void maintainFlowControl();
}
