package org.syrorio.doip.cluster.callback;

import java.util.Map;

import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;

public class ForkCallBack extends CookieJSResultCallback<DoipMessage[]> {

    private DoipMessage msg;
    private DDOClusterDoipInvocationCallback ddoClusterDoipInvocationCallback;
    private String[] doidList;
    private DoaClusterClient doaClusterClient;
    public ForkCallBack(Map<String, Object> cookie, DoaClusterClient doaClusterClient, DoipMessage msg,
                        String[] doIdList,DDOClusterDoipInvocationCallback ddoClusterDoipInvocationCallback) {
        super(cookie);
        this.msg = msg;
        this.ddoClusterDoipInvocationCallback = ddoClusterDoipInvocationCallback;
        this.doidList = doIdList;
        this.doaClusterClient=doaClusterClient;
    }

    @Override
    public void onResult(DoipMessage[] result) {
        // result[i] is sent to doidList[i], so both arrays must align. The assert runs only with
        // -ea, and a shorter result array throws ArrayIndexOutOfBoundsException. Every reply feeds
        // the same collector. A failed fork script gives null: nothing is sent and the caller gets
        // an error reply instead of waiting for a join.
        if (result == null) {
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.MoreThanOneErrors, msg);
            builder.setBody("fork function failed".getBytes());
            ddoClusterDoipInvocationCallback.originalCallback.onResult(builder.create());
            return;
        }
        assert doidList.length == result.length;
        for (int i = 0; i < doidList.length; i++) {
            String doid = doidList[i];
            DoipMessage message = result[i];
            DOIPInvocationCallback doipInvocationCallback = new DOIPInvocationCallback(doid, message,
                ddoClusterDoipInvocationCallback);
            doaClusterClient.sendMessage(doid, message, doipInvocationCallback, false);
        }
    }
}
