/*
 * Holds the arguments of one DOIP operation: the operation, target identifier, search parameter,
 * element name with a flag for including its data, and a digital object. The fields are
 * package-private and not final.
 */
package org.syrorio.doip.cluster.client;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;

public class DoipParam {

  BasicOperations operation;
  String identifier;
  SearchParameter sp;
  String element;
  boolean includeElementData;
  DigitalObject digitalObject;

  /**
   * No argument is checked, so nulls are stored as given.
   */
  public DoipParam(
      BasicOperations operation,
      String identifier,
      SearchParameter sp,
      String element,
      boolean includeElementData,
      DigitalObject digitalObject) {
    this.operation = operation;
    this.identifier = identifier;
    this.sp = sp;
    this.element = element;
    this.includeElementData = includeElementData;
    this.digitalObject = digitalObject;
  }
}
