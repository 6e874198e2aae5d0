package org.syrorio.doip.endpoint.event;

/** Attribute "publishType" of a Publish message that carries an event to a subscriber. */
public enum PublishMessageType {
    /**
     * The attribute must match a name exactly, because valueOf is case-sensitive.
     */
    Data, Hash, DataAndHash, MerkelConfiguration
}
