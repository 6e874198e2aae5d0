/*
 * Takes the join count returned by a joinCount script and sends the request out to the target
 * DOIDs. A positive count creates one DDOClusterDoipInvocationCallback that every target call
 * shares. If a fork function is configured, the script decides how the message is sent, through a
 * ForkCallBack. Otherwise each DOID gets its own clone of the message, sent through the cluster
 * client. Three cases answer the original callback with a MoreThanOneErrors response and send
 * nothing: a missing count, a count that is not positive, or a fork script that throws while
 * starting.
 */
package org.syrorio.doip.cluster.callback;

import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.ForkInfo;
import org.syrorio.sc.bean.JoinInfo;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class JoinCountCallback extends CookieJSResultCallback<Integer> {
    static Logger LOGGER = LogManager.getLogger(JoinCountCallback.class);
    private DoaClusterClient doaClusterClient;
    private NashornScriptEngineUtil engineUtil;
    private DoipMessage msg;
    private JoinInfo joinInfo;
    private ForkInfo forkInfo;
    private String[] doidList;
    private DoipMessageCallback cb;
    private JsonObject appendixes;
    /**
     * Upper bound for the join count. It is taken from doidList.length in the constructor, so
     * doidList must not be null there.
     */
    private int serversNum;

    public JoinCountCallback(Map<String, Object> cookie, DoaClusterClient doaClusterClient, NashornScriptEngineUtil engineUtil, DoipMessage msg, JoinInfo joinInfo, ForkInfo forkInfo, String[] doidList, DoipMessageCallback cb, JsonObject appendixes) {
        super(cookie);
        this.doaClusterClient = doaClusterClient;
        this.engineUtil = engineUtil;
        this.msg = msg;
        this.joinInfo = joinInfo;
        this.forkInfo = forkInfo;
        this.doidList = doidList;
        this.cb = cb;
        this.appendixes = appendixes;
        this.serversNum = doidList.length;
    }

    @Override
    public void onResult(Integer count) {
        // A join count above the number of targets could never be reached, so it is clamped.
        // Example: count 5 with 3 DOIDs becomes 3. A failed joinCount script gives null.
        if (count != null && count > serversNum)
            count = serversNum;
        // Zero and negative counts go to the error branch just like null. For example, a script
        // returning 0 yields the reply "joinCount is not a positive num".
        if (count != null && count > 0) {
            // All target calls of this request report to this single aggregator, which is given
            // the already clamped count.
            DDOClusterDoipInvocationCallback ddoClusterDoipInvocationCallback =
                    new DDOClusterDoipInvocationCallback(cookie, doaClusterClient,
                            doidList, msg,
                            cb, count,
                            engineUtil,
                            joinInfo, appendixes);
            if (forkInfo != null && forkInfo.funcName != null) {
                // The fork path receives its own clone of msg, while the original msg is what the
                // fork script itself is given.
                ForkCallBack forkCallBack = new ForkCallBack(cookie, doaClusterClient, msg.clone(), doidList, ddoClusterDoipInvocationCallback);
                try {
                    // The call is asynchronous. The catch below only sees errors raised while
                    // starting the script; later results arrive at forkCallBack.
                    engineUtil.invokeFunctionWithObjectAsync(forkInfo.funcName, forkCallBack, msg, doidList);
                } catch (Exception e) {
                    LOGGER.error("Errors occur when executing JavaScript Fork functions!");
                    replyError(e.toString());
                }
            } else for (String doid : doidList) {
                // Each DOID gets a separate clone, so the targets never share one message object.
                DoipMessage toCallDoipMessage = msg.clone();
                DOIPInvocationCallback doipInvocationCallback = new DOIPInvocationCallback(doid, toCallDoipMessage, ddoClusterDoipInvocationCallback);
                doaClusterClient.sendMessage(doid, toCallDoipMessage, doipInvocationCallback, false);
            }
        } else {
            LOGGER.error("joinCount is not a positive num");
            replyError("joinCount is not a positive num");
        }
    }

    // nothing is sent, so the caller gets an error reply instead of waiting for a join
    private void replyError(String reason) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        // The error reply answers msg. reason.getBytes() encodes the text with the platform
        // default charset.
        builder.createResponse(DoipResponseCode.MoreThanOneErrors, msg);
        builder.setBody(reason.getBytes());
        cb.onResult(builder.create());
    }
}
