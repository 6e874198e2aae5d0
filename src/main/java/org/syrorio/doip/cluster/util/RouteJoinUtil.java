package org.syrorio.doip.cluster.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.cluster.callback.BDODelegateDoipMessageCallback;
import org.syrorio.doip.cluster.callback.CookieJSResultCallback;
import org.syrorio.doip.cluster.callback.DDOClusterDoipInvocationCallback;
import org.syrorio.doip.cluster.callback.DOIPInvocationCallback;
import org.syrorio.doip.cluster.callback.JoinCountCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.ForkInfo;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

/**
 * Routing of a DDO request to its members and joining of their replies.
 */
public class RouteJoinUtil {
    static Logger LOGGER = LogManager.getLogger(RouteJoinUtil.class);

    /**
     * Picks the target members (the DDO's bdoList) for a request and hands them to cb: without
     * routeInfo one random member; with a default rule one member chosen by the requester's key,
     * the request's hash or the hash of one JSON property; otherwise the script function
     * funcName(request, requesterPublicKey) decides. Errors give cb null.
     */
    public static void route(DoipMessage msg, EndpointConfig config, RouteInfo routeInfo,
                             NashornScriptEngineUtil engineUtil, CookieJSResultCallback<String[]> cb) {
        try {
            String[] members = engineUtil.doipClusterUtil.getMembers();
            JsonElement request = JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg));
            if (routeInfo == null) {
                // An empty member list is passed through unchanged. Otherwise Math.random gives an
                // index in [0, length).
                cb.onResult(members.length == 0 ? members
                        : new String[]{members[(int) (Math.random() * members.length)]});
                return;
            }
            if (routeInfo.useDefault == null) {
                // The script's result goes to cb unchanged; no hashing happens in this case.
                engineUtil.invokeFunctionWithObjectAsync(routeInfo.funcName, cb, request, requester(config.publicKey));
                return;
            }
            int hash;
            switch (routeInfo.useDefault) {
                case byRequester:
                    // The key is read as hex; e.g. "1f" with 3 members gives 31 mod 3 = 1. A null
                    // or non-hex key, or zero members, throws, and the catch below gives cb null.
                    hash = new BigInteger(config.publicKey, 16).mod(BigInteger.valueOf(members.length)).intValue();
                    break;
                case byArgHash:
                    // Hashes the serialized request, so identical requests always go to the same
                    // member.
                    hash = JsonUtil.toJson(request).hashCode();
                    break;
                case byJsonPropHash:
                    // An absent property hashes the text "null", so all such requests go to one
                    // member.
                    hash = tryLoadJsonProp(request.getAsJsonObject(), routeInfo.param).toString().hashCode();
                    break;
                default:
                    // Any other default rule sends the request to every member.
                    cb.onResult(members);
                    return;
            }
            // floorMod keeps negative hash codes in range: -7 with 3 members gives index 2. Zero
            // members throws ArithmeticException, which is caught.
            cb.onResult(new String[]{members[Math.floorMod(hash, members.length)]});
        } catch (Exception e) {
            LOGGER.error("route failed", e);
            cb.onResult(null);
        }
    }

    /**
     * Works out how many replies to wait for (joinCount, or the script joinCountFuncName(request,
     * requesterPublicKey)), then JoinCountCallback forks the request to the targets and joins.
     */
    public static void ddoSendMsgAndJoin(Map<String, Object> cookie, DoaClusterClient client,
                                         NashornScriptEngineUtil engineUtil, DoipMessage msg, JoinInfo joinInfo,
                                         ForkInfo forkInfo, String[] targets, DoipMessageCallback cb,
                                         JsonObject appendixes) throws NoSuchMethodException {
        JoinCountCallback joinCountCallback = new JoinCountCallback(cookie, client, engineUtil, msg, joinInfo,
                forkInfo, targets, cb, appendixes);
        if (joinInfo != null && joinInfo.joinCountFuncName != null)
            engineUtil.invokeFunctionWithObjectAsync(joinInfo.joinCountFuncName, joinCountCallback,
                    JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg)),
                    requester(client.getRouterConfig().publicKey));
        else
            joinCountCallback.onResult(joinInfo == null || joinInfo.joinCount == 0 ? targets.length : joinInfo.joinCount);
    }

    /**
     * Sends a signed copy of msg (or, when the DDO has a fork function for the operation, its
     * message for that target) to the repository of each target BDO (address and version from the
     * appendixes, resolved when missing), following DelegateRequired replies, and joins the replies
     * into cb.
     */
    public static void bdoSendMsgAndJoin(DoipClusterClient client, DoipMessage msg, JoinInfo joinInfo,
                                         String[] targets, DoipMessageCallback cb, DoipMessageSigner signer,
                                         NashornScriptEngineUtil engineUtil, String requesterPubKey,
                                         JsonObject appendixes) throws ScriptException, NoSuchMethodException {
        JsonObject ddoInfo = engineUtil.doipClusterUtil.getDDOInfo();
        ForkInfo forkInfo;
        // the appendixes are shared by the client's sending threads and grow as members resolve
        synchronized (appendixes) {
            // The fork rule is looked up by the request's operation name in the accessRules stored
            // under appendixes[bcoId].
            forkInfo = DOResolutionUtil.getDDOForkInfo(appendixes.getAsJsonObject(ddoInfo.get("bcoId").getAsString())
                    .getAsJsonObject("accessRules")).get(msg.header.parameters.operation);
        }
        DoipMessage[] forked = forkInfo == null ? null
                : engineUtil.invokeFunction(forkInfo.funcName, DoipMessage[].class, msg, targets);
        // Capped at the number of targets: a joinCount of 5 with 3 targets waits for 3. A zero or
        // negative count is not raised and is rejected below.
        int joinCount = Math.min(targets.length, getJoinCount(requesterPubKey, engineUtil, joinInfo, targets.length,
                JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg)).getAsJsonObject()));
        // no reply could ever complete the join: the caller's client answers the error instead
        if (joinCount <= 0)
            throw new IllegalArgumentException("joinCount is not a positive num");
        // The collector gets a fresh cookie map for every call.
        DDOClusterDoipInvocationCallback collector = new DDOClusterDoipInvocationCallback(new HashMap<>(), client,
                targets, msg, cb, joinCount, engineUtil, joinInfo, appendixes);
        for (int i = 0; i < targets.length; i++) {
            String doid = targets[i];
            JsonObject bdoInfo;
            synchronized (appendixes) {
                // A target missing from appendixes is resolved over the network while the lock is
                // held, so other senders on the same appendixes wait.
                bdoInfo = IRSUtil.parseTargetDOID(appendixes, doid, client.irsClient);
            }
            // A BDO record with its own address is used directly. Otherwise its repoId entry
            // inside its own appendixes is used; getDOInfo filled that entry when it resolved the
            // record.
            JsonObject repoInfo = bdoInfo.has("address") ? bdoInfo
                    : bdoInfo.getAsJsonObject("appendixes").getAsJsonObject(bdoInfo.get("repoId").getAsString());
            AuditDoipClient doipClient = AuditDoipClientCacheUtil.getClientByUrl(
                    repoInfo.get("address").getAsString(), repoInfo.get("version").getAsString());
            // Each target gets its own clone, so signing one does not touch msg or the other
            // targets' copies.
            DoipMessage toSend = forked == null ? msg.clone() : forked[i];
            if (signer != null)
                signer.signMessage(toSend);
            DOIPInvocationCallback invocationCallback = new DOIPInvocationCallback(doid, toSend, collector);
            // Sends are asynchronous; each reply reaches the shared collector through its
            // DOIPInvocationCallback.
            doipClient.sendMessage(toSend, new BDODelegateDoipMessageCallback(doipClient, invocationCallback, toSend));
        }
    }

    /**
     * The replies to wait for: all without joinInfo, joinCount when set, or the script
     * joinCountFuncName(joinParams, requesterPublicKey); all on any error.
     */
    public static int getJoinCount(String requesterPubKey, NashornScriptEngineUtil engineUtil, JoinInfo joinInfo,
                                   int serversNum, JsonObject joinParams) {
        try {
            if (joinInfo == null)
                return serversNum;
            // Any failure of the script, including converting its result, falls back to
            // serversNum.
            if (joinInfo.joinCountFuncName != null)
                return engineUtil.invokeFunction(joinInfo.joinCountFuncName, Integer.class, joinParams,
                        requester(requesterPubKey));
            // 0 means wait for every server.
            return joinInfo.joinCount == 0 ? serversNum : joinInfo.joinCount;
        } catch (Exception e) {
            LOGGER.error("joinCount function failed", e);
            return serversNum;
        }
    }

    /**
     * The element at a dotted path (e.g. "header.attributes.key"); JsonNull when absent.
     */
    public static JsonElement tryLoadJsonProp(JsonObject arg, String param) {
        try {
            JsonElement result = arg;
            // Splits on literal dots: "a.b" over {"a":{"b":1}} gives 1. A missing intermediate
            // step fails at getAsJsonObject and yields JsonNull.
            for (String prop : param.split("\\."))
                result = result.getAsJsonObject().get(prop);
            return result == null ? JsonNull.INSTANCE : result;
        } catch (Exception e) {
            return JsonNull.INSTANCE;
        }
    }

    /**
     * A null key reaches scripts as JSON null rather than as a Java null.
     */
    private static JsonElement requester(String publicKey) {
        return publicKey == null ? JsonNull.INSTANCE : new JsonPrimitive(publicKey);
    }
}
