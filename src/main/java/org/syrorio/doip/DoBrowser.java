package org.syrorio.doip;

/**
 * Resolves a digital object id to its state; this body always returns null.
 */
public class DoBrowser {
  /**
   * @param doid:digital object's id
   */
  public DoStateInfo resolve(String doid) {
    return null;
  }
}
