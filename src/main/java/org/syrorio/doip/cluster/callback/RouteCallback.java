/*
 * Takes the DOID list produced by a routing script and either hands it on for sending and joining,
 * or answers the caller directly. A non-empty list goes to RouteJoinUtil.ddoSendMsgAndJoin
 * together with the cookie, fork and join settings and the appendixes. A null or empty list yields
 * a MoreThanOneErrors reply saying the target is empty. Any exception thrown while dispatching
 * also yields a MoreThanOneErrors reply, whose body carries the full stack trace.
 */
package org.syrorio.doip.cluster.callback;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.ForkInfo;
import org.syrorio.sc.bean.JoinInfo;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

/**
 * The cookie comes from CookieJSResultCallback; this class forwards it unchanged to the
 * send-and-join step.
 */
public class RouteCallback extends CookieJSResultCallback<String[]> {
    private final NashornScriptEngineUtil engineUtil;
    private final JoinInfo ddoJoinInfo;
    private final ForkInfo ddoForkInfo;
    private final JsonObject appendixes;
    private DoipMessage doipMessage;
    private DoipMessageCallback doipMessageCallback;
    private DoaClusterClient client;


    public RouteCallback(Map<String, Object> cookie,
                         DoaClusterClient doaClusterClient, DoipMessage msg,
                         DoipMessageCallback doipMessageCallback, EndpointConfig routerConfig,
                         BasicOperations operation, NashornScriptEngineUtil engineUtil,
                         JoinInfo joinInfo, ForkInfo forkInfo, JsonObject appendixes) {
        super(cookie);
        this.doipMessage = msg;
        this.doipMessageCallback = doipMessageCallback;
        this.client = doaClusterClient;
        this.engineUtil = engineUtil;
        this.ddoJoinInfo = joinInfo;
        this.ddoForkInfo = forkInfo;
        this.appendixes = appendixes;
    }

    @Override
    public void onResult(String[] targetDOIDs) {
        try {
            // A null list and an empty list are handled alike: nothing is sent, and the caller
            // gets exactly one error reply.
            if (targetDOIDs == null || targetDOIDs.length == 0) {
                DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                builder.createResponse(DoipResponseCode.MoreThanOneErrors, doipMessage);
                builder.setBody("target doid is empty!".getBytes());
                doipMessageCallback.onResult(builder.create());
            } else {
                // Sending and result joining continue inside RouteJoinUtil, and
                // doipMessageCallback is handed over for the final reply.
                RouteJoinUtil.ddoSendMsgAndJoin(cookie, client, engineUtil, doipMessage, ddoJoinInfo, ddoForkInfo, targetDOIDs, doipMessageCallback, this.appendixes);
            }
        } catch (Exception e) {
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.MoreThanOneErrors, doipMessage);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The stack trace is printed into an in-memory buffer so that it can become the
            // response body.
            e.printStackTrace(new PrintStream(bo));
            builder.setBody(bo.toByteArray());
            doipMessageCallback.onResult(builder.create());
        }
    }
}
