/*
 * Contract for keeping digital objects by id: fetch, store, update and delete them, and fetch one
 * element of an object.
 */
package org.syrorio.doip.implementation;

import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.Element;

public interface DoStorage {
    DigitalObject getDoByID(String id);

    void storeDo(DigitalObject digitalObject);

    void deleteDoByID(String id);

    void updateDo(DigitalObject digitalObject);

    Element getElement(String doId, String elementID);
}
