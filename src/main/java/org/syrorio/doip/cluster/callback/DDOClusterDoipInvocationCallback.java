/*
 * Collects the replies of one request fanned out to several targets and, once joinCount replies
 * have arrived, produces a single reply for the original callback. Each reply arrives wrapped as a
 * DoipInvocation and is sorted into a success or a problem list. At the join, a JoinInfo selects
 * either a named script function run asynchronously through the Nashorn engine util, or a built-in
 * numeric rule. With no JoinInfo, a lone reply is forwarded as is, and several are merged into one
 * message listing both groups.
 */
package org.syrorio.doip.cluster.callback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.entity.DoipInvocation;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class DDOClusterDoipInvocationCallback {
    static Logger LOGGER = LogManager.getLogger(DDOClusterDoipInvocationCallback.class);
    /**
     * Number of replies expected. The join fires only when the counter equals it exactly, so with
     * fewer replies, or zero expected, it never fires.
     */
    int joinCount;
    AtomicInteger count = new AtomicInteger(0);
    DoipMessageCallback originalCallback;
    List<DoipInvocation> successResult = new ArrayList<>();
    List<DoipInvocation> problemResult = new ArrayList<>();
    NashornScriptEngineUtil engineUtil;
    private final DoipMessage request;
    private final Map<String, Object> cookie;
    JoinInfo joinInfo;
    String[] targetDOIDs;
    DoipClientImpl doipClientImpl;
    JsonObject appendixes;

    public DDOClusterDoipInvocationCallback(Map<String, Object> cookie, DoipClientImpl doipClientImpl,
            String[] targetDOIDs, DoipMessage msg,
            DoipMessageCallback cb, int count, NashornScriptEngineUtil engineUtil, JoinInfo joinInfo,
            JsonObject appendixes) {
        this.cookie = cookie;
        this.request = msg;
        this.originalCallback = cb;
        this.joinCount = count;
        this.engineUtil = engineUtil;
        this.joinInfo = joinInfo;
        this.targetDOIDs = targetDOIDs;
        this.doipClientImpl = doipClientImpl;
        this.appendixes = appendixes;
    }

    // Replies arrive on different I/O threads: the lists, the count and the join that reads them
    // are kept under this object's lock.
    public synchronized void onResult(DoipInvocation msg) {
        if (msg.isSuccess()) {
            successResult.add(msg);

        } else {
            problemResult.add(msg);
        }
        int curCount = count.incrementAndGet();
        // Using == rather than >= makes the join run once; replies past joinCount are still stored
        // but trigger nothing.
        if (curCount == joinCount) {
            executeJoinFunc(originalCallback);
        }
    }

    /**
     * Walks the header one level at a time and returns null at the first missing level or when
     * "nodeID" is absent.
     */
    public String getNodeID(DoipMessage msg) {
        String nodeID = null;
        if (
            msg != null &&
                msg.header != null &&
                msg.header.parameters != null &&
                msg.header.parameters.attributes != null
                && msg.header.parameters.attributes.get("nodeID") != null) {
            nodeID = msg.header.parameters.attributes.get("nodeID").getAsString();
        }
        return nodeID;
    }

    public void executeJoinFunc(DoipMessageCallback originalCallback) {
        if (joinInfo != null) {
            handleJoinInfo(joinInfo, originalCallback);
        } else if (successResult.size() + problemResult.size() == 1) {
            // With exactly one reply, copying problemResult into successResult lets get(0) find it
            // whichever list it landed in.
            successResult.addAll(problemResult);
            originalCallback.onResult(successResult.get(0).response);
        } else
            originalCallback.onResult(mergeInvocation());
    }

    /**
     * Any problem reply makes the whole response UnKnownError; otherwise it is Success. Each reply
     * is converted to JSON and placed in one of two arrays. For example, two successes and one
     * problem give UnKnownError with arrays of two and one entries.
     */
    private DoipMessage mergeInvocation() {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        if (problemResult.size() > 0)
            builder.createResponse(DoipResponseCode.UnKnownError, request);
        else
            builder.createResponse(DoipResponseCode.Success, request);
        try {
            JsonArray successResponses = new JsonArray();
            for (DoipInvocation msg : successResult)
                successResponses.add(JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg.response)));
            JsonArray problemResponses = new JsonArray();
            for (DoipInvocation msg : problemResult)
                problemResponses.add(JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg.response)));
            builder.addAttributes("successResponses", successResponses);
            builder.addAttributes("problemResponses", problemResponses);
        } catch (Exception e) {
            // A failure converting any reply calls createResponse again with UnKnownError, and a
            // message is still built and returned.
            builder.createResponse(DoipResponseCode.UnKnownError, request);
            e.printStackTrace();
        }

        return builder.create();
    }

    private void handleJoinInfo(JoinInfo joinInfo, DoipMessageCallback originalCallback) {
        try {
            // Without a default rule, the named script function receives copies of both result
            // lists (later replies cannot change them while it runs) and its result is forwarded
            // as is.
            if (joinInfo.useDefault == null) {
                if (joinInfo.joinFuncName != null) {
                    engineUtil.invokeFunctionWithObjectAsync(joinInfo.joinFuncName,
                            new CookieJSResultCallback<DoipMessage>(cookie) {
                                @Override
                                public void onResult(DoipMessage result) {
                                    // a failed join script gives null: the caller gets Declined
                                    originalCallback.onResult(result != null ? result
                                            : new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Declined, request)
                                                    .setBody("join function failed".getBytes()).create());
                                }
                            }, new ArrayList<>(successResult), new ArrayList<>(problemResult));
                } else {
                    // Thrown only to reach the catch below, which answers Declined.
                    throw new IllegalArgumentException("missing joinFuncName");
                }
                return;
            } else {
                DoipMessage returnedMsg = null;
                // The numeric rules parse each success body as a number and ignore problem
                // replies. For add, bodies "2" and "3.5" give "5.5"; for multiply they give "7.0".
                // With no success reply, returnedMsg stays null, and the resulting exception is
                // caught below and answered as Declined.
                switch (joinInfo.useDefault) {
                    case add:
                        double sum = 0;
                        for (DoipInvocation doipInvocation : successResult) {
                            sum += Double.parseDouble(doipInvocation.response.body.getDataAsJsonString());
                            returnedMsg = doipInvocation.response;
                        }
                        // The last success response object is reused and its body overwritten in
                        // place, so that instance, not a copy, is forwarded.
                        returnedMsg.body.encodedData = (sum + "").getBytes();
                        originalCallback.onResult(returnedMsg);
                        return;
                    case multiply:
                        double product = 1.0;
                        for (DoipInvocation doipInvocation : successResult) {
                            product *= Double.parseDouble(doipInvocation.response.body.getDataAsJsonString());
                            returnedMsg = doipInvocation.response;
                        }
                        returnedMsg.body.encodedData = (product + "").getBytes();
                        originalCallback.onResult(returnedMsg);
                        return;
                    default:
                        throw new IllegalArgumentException("missing default merge rule");
                }
            }
        } catch (Exception e) {
            // Any exception, including an unsupported rule, yields Declined with the printed stack
            // trace as the body.
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.Declined, request);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(bo));
            builder.setBody(bo.toByteArray());
            e.printStackTrace();
            originalCallback.onResult(builder.create());
        }
    }

}
