/*
 * Adapts one target's reply to the shared collector. The reply is paired with the target doid and
 * the request sent to it, wrapped as a DoipInvocation, and passed to the collector's synchronized
 * onResult.
 */
package org.syrorio.doip.cluster.callback;

import org.syrorio.doip.cluster.entity.DoipInvocation;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

public class DOIPInvocationCallback implements DoipMessageCallback {

    String doid;
    DoipMessage request;
    DDOClusterDoipInvocationCallback collector;

    public DOIPInvocationCallback(String doid, DoipMessage msg, DDOClusterDoipInvocationCallback callback) {
        this.doid = doid;
        this.request = msg;
        this.collector = callback;
    }


    @Override
    public void onResult(DoipMessage msg) {
        collector.onResult(new DoipInvocation(doid, request, msg));
    }
}
