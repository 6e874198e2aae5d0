/*
 * Mutable holder for an identifier string; everyone sharing one instance sees changes made through
 * setDoId.
 */
package org.syrorio.doip.audit.client;

public class DoIdWrapper {
    String doid;

    public DoIdWrapper(String doid) {
        this.doid = doid;
    }

    public void setDoId(String doid) {
        this.doid = doid;
    }

    public String getDoId() {
        return doid;
    }
}
