package org.syrorio.doip.cluster.callback;

import java.util.Map;

import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class ForkCallBack extends CookieJSResultCallback<DoipMessage[]> {

    private DoipMessage msg;
    private DDOClusterDoipInvocationCallback ddoClusterDoipInvocationCallback;
    private String[] doidList;
    private DoaClusterClient doaClusterClient;
    public ForkCallBack(Map<String, Object> cookie, DoaClusterClient doaClusterClient, DoipMessage msg,
                        String[] doIdList,DDOClusterDoipInvocationCallback ddoClusterDoipMessageCallback) {
        super(cookie);
        this.msg = msg;
        this.ddoClusterDoipInvocationCallback = ddoClusterDoipMessageCallback;
        this.doidList = doIdList;
        this.doaClusterClient=doaClusterClient;
    }

    @Override
    public void onResult(DoipMessage[] result) {
        // result[i] is sent to doidList[i], so both arrays must align. The assert runs only with
        // -ea, and a shorter result array throws ArrayIndexOutOfBoundsException. Every reply feeds
        // the same collector.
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
