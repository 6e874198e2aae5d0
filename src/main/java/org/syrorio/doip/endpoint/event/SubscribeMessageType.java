package org.syrorio.doip.endpoint.event;

/** Attribute "subscribeType" of a Subscribe message sent to a publisher. */
public enum SubscribeMessageType {
    /**
     * The attribute must match a name exactly, because valueOf is case-sensitive.
     */
    Subscribe, Unsubscribe, DataInRange, DataInList, VerifyMerkelInRange, MerkelInRange
}
