/*
 * Lets script code send DOIP requests through a cluster client. A script object is converted to
 * JSON, then to a JsonDoipMessage, and then built as a request. Synchronous sends use a fixed
 * timeout value of 10000, and asynchronous sends hand the reply to a callback.
 */
package org.syrorio.doip.cluster.engine;

import com.google.gson.JsonObject;

import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.JSONTool;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class DoaClientUtil {
    public DoaClusterClient client;

    public DoaClientUtil(DoaClusterClient client) {
        this.client = client;
    }

    public DoipMessage sendMessageSync(ScriptObjectMirror innerMessage) {
        JsonObject jo = JSONTool.convertMirrorToJson(innerMessage).getAsJsonObject();
        JsonDoipMessage jsonMsg = org.syrorio.sc.util.JsonUtil.fromJson(jo, JsonDoipMessage.class);
        DoipMessage doipMessage = jsonMsg.toRequestDoipMessage();
        return client.sendMessageSync(doipMessage, 10000, false);
    }

    public DoipMessage sendMessageSync(DoipMessage doipMessage) {
        return client.sendMessageSync(doipMessage, 10000, false);
    }

    public void sendMessage(DoipMessage message, DoipMessageCallback callback) {
        client.sendMessage(message, callback, false);
    }


}
