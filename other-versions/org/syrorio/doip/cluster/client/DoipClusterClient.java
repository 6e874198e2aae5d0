/*
 * Acts as a DOIP client in front of a cluster of DOIP servers. On construction it resolves the
 * router's record through an audit IRP client, reads the embedded "cluster" JSON, and loads the
 * member server URLs, script functions, and per-operation route and join rules. Each public
 * operation packs its arguments into a DoipParam and picks target servers with
 * getDoipServersByRouteInfo. callServersAndJoin then fans the request out, and every target shares
 * one ResultCollector that wraps the caller's callback. Per-server connections are cached in a
 * static map shared by all instances, and messages passed to this instance's own sendMessage are
 * SM2-signed.
 */
package org.syrorio.doip.cluster.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.util.ResultCollector;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class DoipClusterClient extends DoipClientImpl {
    static Logger Logger = LogManager.getLogger(DoipClusterClient.class);
    /**
     * Both branches of initClientVariables set this, and sendMessage uses it to sign outgoing
     * messages.
     */
    private DoipMessageSigner doipMessageSigner;
    private AuditIrpClient repoIrpClient;
    private EndpointConfig routerConfig;
    /**
     * Holds the member server URLs from the clusterInfo array, in the order given. Index-based
     * routing picks one entry from it, and the fallback paths return it whole. It stays null when
     * clusterInfo is absent.
     */
    private String[] members;
    /**
     * Keyed by BasicOperations.getName(). An operation with no entry makes
     * getDoipServersByRouteInfo fall back to all members.
     */
    private Map<String, RouteInfo> doipOperationToRouteInfo;
    /**
     * Keyed the same way. A missing entry makes the join count equal the number of target servers.
     */
    private Map<String, JoinInfo> doipOperationToJoinInfo;
    /**
     * Static, so one DoipClientImpl per server URL is shared by every DoipClusterClient in the
     * process and is kept across calls.
     */
    static Map<String, DoipClientImpl> doipConnectMap = new HashMap<>();
    private NashornScriptEngineUtil engineUtil;

    /**
     * The order matters: the maps and script engine must exist before initClientFromRouter writes
     * server lists, evaluated functions and route/join rules into them. Throws if the router
     * record or its cluster entry cannot be resolved.
     */
    public DoipClusterClient(EndpointConfig routerConfig)
            throws IrpClientException, ScriptException {
        super();
        initClientVariables(routerConfig);
        initClientFromRouter();
        Logger.info("The DoipClusterClient has been initialized");
    }

    // 基本初始化
    public void initClientVariables(EndpointConfig routerConfig) {
        this.routerConfig = routerConfig;

        // initClientFromRouter later uses this IRP client, built from the same config, to resolve
        // the router record.
        this.repoIrpClient = new AuditIrpClient(routerConfig);
        Logger.info("The repoIrpClient initialization has done");

        // Both keys must be present to use the configured identity. If either is null, a fresh SM2
        // key pair is generated instead.
        if (routerConfig.publicKey == null || routerConfig.privateKey == null) {
            this.doipMessageSigner = new SM2Signer(SM2Util.generateSM2KeyPair());
        } else {
            // The whole config is serialized to JSON, and SM2KeyPair.fromJson reads the key pair
            // from that JSON.
            this.doipMessageSigner = new SM2Signer(SM2KeyPair.fromJson(new Gson().toJson(routerConfig)));
        }
        // Created here, before initClientFromRouter, because resolveClusterInfo writes into
        // engineUtil.doipClusterUtil and initEngine evaluates scripts on it.
        this.engineUtil = new NashornScriptEngineUtil();
        this.doipOperationToRouteInfo = new HashMap<>();
        this.doipOperationToJoinInfo = new HashMap<>();
    }

    // 客户端从router中获取集群相关信息进行初始化
    public void initClientFromRouter() throws IrpClientException, ScriptException {
        // The router is looked up under the fixed prefix "bdtest/" followed by repoName; for
        // example, repoName "r1" resolves "bdtest/r1". Any missing layer (no record, no handle
        // values, no cluster value) ends with an IrpClientException.
        String repoIdentifier = "bdtest/" + this.routerConfig.repoName;
        StateInfoBase routerInfo = this.repoIrpClient.resolve(repoIdentifier);
        if (routerInfo == null) {
            Logger.error("InitClientFromRouter failed, the StateInfoBase is empty");
            throw new IrpClientException("InitClientFromRouter failed");
        }
        JsonObject handleValues = routerInfo.handleValues;
        if (handleValues == null || handleValues.isJsonNull()) {
            Logger.error("InitClientFromRouter failed, the HandleValues in StateInfoBase is empty.");
            throw new IrpClientException("InitClientFromRouter failed");
        }
        if (handleValues.get("cluster") == null || handleValues.get("cluster").isJsonNull()) {
            Logger.error("Router's HandleValue doesn't contain cluster info");
            throw new IrpClientException("InitClientFromRouter failed");
        }
        Gson gson = new Gson();
        // The cluster value is a JSON document stored as a string, so it is parsed a second time
        // into the object the three loaders read.
        handleValues = gson.fromJson(handleValues.get("cluster").getAsString(), JsonObject.class);
        resolveClusterInfo(handleValues);
        initEngine(handleValues);
        resolveRouteJoinInfo(handleValues);
    }

    public void resolveClusterInfo(JsonObject handleValues) {
        // An absent or null clusterInfo returns here and leaves members and doipServers unset.
        JsonElement clusterInfo = handleValues.get("clusterInfo");
        if (clusterInfo == null || clusterInfo.isJsonNull()) {
            return;
        }
        List<String> doipServers = new LinkedList<>();
        // Each array entry is read as a string URL. A clusterInfo that is not an array yields zero
        // members.
        if (clusterInfo.isJsonArray()) {
            JsonArray doipServerInfoArray = clusterInfo.getAsJsonArray();
            for (JsonElement doipServer : doipServerInfoArray) {
                doipServers.add(doipServer.getAsString());
            }
        }
        // Both arrays receive the same URLs in the same order: one is reachable through
        // engineUtil, the other is used by this class's own routing.
        this.engineUtil.doipClusterUtil.doipServers = new String[doipServers.size()];
        this.members = new String[doipServers.size()];
        for (int i = 0; i < doipServers.size(); i++) {
            this.engineUtil.doipClusterUtil.doipServers[i] = doipServers.get(i);
            this.members[i] = doipServers.get(i);
        }
    }

    public void initEngine(JsonObject handleValues) throws ScriptException {
        // Each value under functions is script source evaluated into the shared engine; the keys
        // are only iterated. Route and join rules later call the defined functions by name,
        // through RouteInfo.funcName and JoinInfo.joinCountFuncName.
        JsonElement functions = handleValues.get("functions");
        if (functions == null || functions.isJsonNull()) {
            return;
        }
        if (functions.isJsonObject()) {
            JsonObject functionsObj = functions.getAsJsonObject();
            for (String funcName : functionsObj.keySet()) {
                String funcScript = functionsObj.get(funcName).getAsString();
                this.engineUtil.evalFunction(funcScript);
            }
        }
    }

    public void resolveRouteJoinInfo(JsonObject handleValues) {
        // Each routeInfo value is itself a JSON string parsed into a RouteInfo. Keys must match
        // BasicOperations.getName() for later lookups to find them.
        JsonElement routeInfos = handleValues.get("routeInfo");
        if (routeInfos == null || routeInfos.isJsonNull()) {
            // Returning here also skips joinInfo, so join rules are loaded only when routeInfo is
            // present.
            return;
        }
        Gson gson = new Gson();
        if (routeInfos.isJsonObject()) {
            JsonObject routeInfosMap = routeInfos.getAsJsonObject();
            for (String doipOperationName : routeInfosMap.keySet()) {
                String doipFunctionRouteInfoJson = routeInfosMap.get(doipOperationName).getAsString();
                RouteInfo doipFunctionRouteInfo = gson.fromJson(doipFunctionRouteInfoJson, RouteInfo.class);
                this.doipOperationToRouteInfo.put(doipOperationName, doipFunctionRouteInfo);
            }
        }

        // Each joinInfo value is likewise a JSON string parsed into a JoinInfo and keyed by
        // operation name.
        JsonElement joinInfos = handleValues.get("joinInfo");
        if (joinInfos == null || joinInfos.isJsonNull()) {
            return;
        }
        if (joinInfos.isJsonObject()) {
            JsonObject joinInfosMap = joinInfos.getAsJsonObject();
            for (String doipOperationName : joinInfosMap.keySet()) {
                String doipFunctionJoinInfoJson = joinInfosMap.get(doipOperationName).getAsString();
                JoinInfo doipFunctionJoinInfo = gson.fromJson(doipFunctionJoinInfoJson, JoinInfo.class);
                this.doipOperationToJoinInfo.put(doipOperationName, doipFunctionJoinInfo);
            }
        }
    }

    @Override
    public void hello(String id, DoipMessageCallback cb) {
        // Every operation override takes the same two steps: choose targets from the route rules,
        // then send to all of them through one collector. The null slots are the unused DoipParam
        // fields: search parameter, element and digital object.
        DoipParam doipParam = new DoipParam(BasicOperations.Hello, id, null, null, false, null);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void listOperations(String id, DoipMessageCallback cb) {
        DoipParam doipParam = new DoipParam(BasicOperations.ListOps, id, null, null, false, null);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void retrieve(String id, String element, boolean includeElementData, DoipMessageCallback cb) {
        DoipParam doipParam = new DoipParam(BasicOperations.Retrieve, id, null, element, includeElementData, null);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void create(String targetDOIPServiceID, DigitalObject digitalObject, DoipMessageCallback cb) {
        // The target service ID travels as the identifier. It is used for routing and passed on as
        // the create target to each chosen server.
        DoipParam doipParam = new DoipParam(BasicOperations.Create, targetDOIPServiceID, null, null, false,
                digitalObject);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        // The object's own id serves as the identifier for routing.
        DoipParam doipParam = new DoipParam(BasicOperations.Update, digitalObject.id, null, null, false, digitalObject);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void delete(String id, DoipMessageCallback cb) {
        DoipParam doipParam = new DoipParam(BasicOperations.Delete, id, null, null, false, null);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void search(String id, SearchParameter sp, DoipMessageCallback cb) {
        DoipParam doipParam = new DoipParam(BasicOperations.Search, id, sp, null, false, null);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    public DoipClientImpl getDoipClientForServer(String targetDoipServer) {
        // A new client is stored in the map before connecting, so if its first connect fails the
        // entry stays and later calls go through reconnect. Connection errors are only logged, and
        // the client is returned either way.
        DoipClientImpl doipClientImpl = doipConnectMap.getOrDefault(targetDoipServer, null);
        try {
            if (doipClientImpl == null) {
                doipClientImpl = new DoipClientImpl();
                doipConnectMap.put(targetDoipServer, doipClientImpl);
                doipClientImpl.connect(ClientConfig.fromUrl(targetDoipServer));
            } else {
                doipClientImpl.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(targetDoipServer + " cannot be correctly connected");
        }
        return doipClientImpl;
    }

    public String[] getDoipServersByRouteInfo(DoipParam doipParam) {
        try {
            // Script routing and hash routing both read this JSON summary of the request.
            JsonObject routeInfoArg = composeRouteInfoArg(doipParam.operation, doipParam.identifier, doipParam.sp,
                    doipParam.element, doipParam.includeElementData, doipParam.digitalObject);
            String operationName = doipParam.operation.getName();
            RouteInfo routeInfo = this.doipOperationToRouteInfo.getOrDefault(operationName, null);
            // Thrown only to reach the catch below, which returns every member.
            if (routeInfo == null) {
                throw (new Exception("The function has not routeInfo"));
            }
            // With no useDefault, the script function named by funcName decides. It receives the
            // routing argument and the requester's public key (JsonNull if none) and must return
            // an array of server URLs.
            if (routeInfo.useDefault == null) {
                JsonElement requester = this.routerConfig.publicKey == null ? JsonNull.INSTANCE
                        : new JsonPrimitive(this.routerConfig.publicKey);
                return engineUtil.invokeFunction(routeInfo.funcName, String[].class, routeInfoArg, requester);
            } else {
                switch (routeInfo.useDefault) {
                    case byRequester:
                        // 公钥按16进制解析后对成员数取模
                        BigInteger pkBig = new BigInteger(this.routerConfig.publicKey, 16);
                        // The key is read as hex. For example, key "1f" with 3 members gives 31
                        // mod 3 = 1, so members[1] is chosen. A null or non-hex key throws and
                        // falls back to all members.
                        pkBig = pkBig.mod(new BigInteger("" + this.members.length));

                        int val = pkBig.intValue();
                        for (; val < 0 && members.length > 0; val += members.length) {
                        }
                        return new String[] { this.members[val] };
                    case byArgHash:
                        // Java's % keeps the dividend's sign, so the loop shifts negatives into
                        // range. For example, a hash of -7 with 3 members gives -7 % 3 = -1, and
                        // adding 3 gives 2. Identical arguments always map to the same member.
                        val = routeInfoArg.hashCode();
                        val = val % this.members.length;
                        for (; val < 0 && members.length > 0; val += members.length) {
                        }
                        return new String[] { this.members[val] };
                    case byJsonPropHash:
                        // The value at routeInfo.param (dotted paths allowed) is hashed by its
                        // JSON text, so requests sharing that value reach the same member. A
                        // lookup that throws inside tryLoadJsonProp hashes as JsonNull.
                        JsonElement jo = tryLoadJsonProp(routeInfoArg, routeInfo.param);
                        val = jo.toString().hashCode() % this.members.length;
                        for (; val < 0 && members.length > 0; val += members.length) {
                        }
                        return new String[] { this.members[val] };
                    // Any other default mode broadcasts to every member.
                    default:
                        return this.members;
                }
            }
        } catch (Exception e) {
            // Any failure in routing broadcasts to all members. This includes a script error, a
            // bad key, or an empty member list, where the modulo by zero throws.
            e.printStackTrace();
            Logger.error("getDoipServersByRouteInfo has something wrong, all servers are returned.");
            return this.members;
        }
    }

    private JsonElement tryLoadJsonProp(JsonObject routeInfoArg, String param) {
        // Follows param's dot-separated keys through nested objects and returns the value found.
        // Any exception along the way yields JsonNull, while a missing top-level key in a plain
        // param returns Java null.
        try {
            if (routeInfoArg == null) {
                return JsonNull.INSTANCE;
            }
            JsonObject arg;
            if (routeInfoArg.isJsonPrimitive()) {
                arg = JsonUtil.parseString(routeInfoArg.getAsString()).getAsJsonObject();
            } else
                arg = routeInfoArg.getAsJsonObject();
            // param按照点进行分割，找到对应的子Json
            if (param.contains(".")) {
                // For example, "header.attributes.query" walks header, then attributes, then
                // query. A missing intermediate key throws and is caught below.
                String[] props = param.split("\\.");
                JsonElement result = arg;
                for (String str : props) {
                    result = result.getAsJsonObject().get(str);
                }
                return result;
            } else
                return arg.get(param);
        } catch (Exception e) {
            e.printStackTrace();
            return JsonNull.INSTANCE;
        }
    }

    public JsonObject composeRouteInfoArg(BasicOperations operation, String identifier, SearchParameter sp,
            String element, boolean includeElementData, DigitalObject digitalObject) {
        // Builds {"header":{"identifier":...}} plus operation-specific parts. Hello, Delete and
        // ListOps carry only the identifier.
        JsonObject composedRes = new JsonObject();
        // composedRes中包含header与body
        JsonObject headerProperties = new JsonObject();
        headerProperties.addProperty("identifier", identifier);
        switch (operation) {
            case Create:
            case Update:
                // The digital object's toString text goes under a top-level "body", outside the
                // header.
                composedRes.addProperty("body", digitalObject.toString());
                break;
            case Search:
                JsonObject searchAttributes = new JsonObject();
                // The search parameter's four fields are copied into header.attributes, so routing
                // scripts and property hashes can address them as "header.attributes.query" and so
                // on.
                searchAttributes.addProperty("query", sp.query);
                searchAttributes.addProperty("pageNum", sp.pageNum);
                searchAttributes.addProperty("pageSize", sp.pageSize);
                searchAttributes.addProperty("type", sp.type);
                headerProperties.add("attributes", searchAttributes);
                break;
            case Retrieve:
                JsonObject retrieveAttributes = new JsonObject();
                // For example, retrieve of "x" with element "e" and includeElementData false gives
                // {"header":{"identifier":"x","attributes":{"element":"e"}}}. With neither set, no
                // attributes key is added. The flag is stored as the string "true".
                if (element != null)
                    retrieveAttributes.addProperty("element", element);
                if (includeElementData)
                    retrieveAttributes.addProperty("includeElementData", "true");
                if (!retrieveAttributes.equals(new JsonObject()))
                    headerProperties.add("attributes", retrieveAttributes);
                break;
        }
        composedRes.add("header", headerProperties);
        return composedRes;
    }

    private int getJoinCount(JoinInfo joinInfo, int serversNum, JsonObject joinParams) {
        try {
            // Precedence is: no JoinInfo gives all target servers; a count function gives its
            // result; joinCount 0 gives all target servers; otherwise the fixed joinCount. A
            // script error also falls back to the server count.
            if (joinInfo == null)
                return serversNum;
            if (joinInfo.joinCountFuncName != null) {
                JsonElement requester = this.routerConfig.publicKey == null ? JsonNull.INSTANCE
                        : new JsonPrimitive(this.routerConfig.publicKey);
                // callServersAndJoin passes an empty JSON object as joinParams.
                return this.engineUtil.invokeFunction(joinInfo.joinCountFuncName, Integer.class, joinParams, requester);
            } else {
                if (joinInfo.joinCount == 0)
                    return serversNum;
                else
                    return joinInfo.joinCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return serversNum;
        }
    }

    public JoinInfo getJoinInfo(BasicOperations operation) {
        return this.doipOperationToJoinInfo.getOrDefault(operation.getName(), null);
    }

    public void callServersAndJoin(DoipParam doipParam, String[] targetDoipServers, DoipMessageCallback cb) {
        JoinInfo joinInfo = getJoinInfo(doipParam.operation);
        // A join count above the number of targets is capped; for example, joinCount 5 with 3
        // targets gives 3.
        int serversNum = targetDoipServers.length;
        int count = getJoinCount(joinInfo, serversNum, new JsonObject());
        if (serversNum < count) {
            count = serversNum;
        }
        if (count > 0) {
            // One collector is built from the caller's callback, the count, the engine and the
            // join rules. It is handed to every target server as its callback.
            ResultCollector resultCollector = new ResultCollector(cb, count, this.engineUtil, joinInfo);
            for (String targetDoipServer : targetDoipServers) {
                // Servers are contacted one after another in array order, each through its cached
                // connection.
                DoipClientImpl doipClientImpl = getDoipClientForServer(targetDoipServer);
                switch (doipParam.operation) {
                    case Hello:
                        doipClientImpl.hello(doipParam.identifier, resultCollector);
                        break;
                    case Delete:
                        doipClientImpl.delete(doipParam.identifier, resultCollector);
                        break;
                    case ListOps:
                        doipClientImpl.listOperations(doipParam.identifier, resultCollector);
                        break;
                    case Create:
                        doipClientImpl.create(doipParam.identifier, doipParam.digitalObject, resultCollector);
                        break;
                    case Update:
                        doipClientImpl.update(doipParam.digitalObject, resultCollector);
                        break;
                    case Search:
                        doipClientImpl.search(doipParam.identifier, doipParam.sp, resultCollector);
                        break;
                    case Retrieve:
                        doipClientImpl.retrieve(doipParam.identifier, doipParam.element, doipParam.includeElementData,
                                resultCollector);
                        break;
                }
            }
        } else {
            // With no targets or a non-positive count, the caller still gets exactly one message.
            // It carries the identifier and the UTF-8 text "count is 0" as body data.
            DoipMessage errDoipMessage = new DoipMessage(doipParam.identifier, "");
            errDoipMessage.body.encodedData = "count is 0".getBytes(StandardCharsets.UTF_8);
            Logger.warn("count is 0");
            cb.onResult(errDoipMessage);
        }
    }

    @Override
    public void sendMessage(DoipMessage msg, DoipMessageCallback cb) {
        // Only messages sent through this instance are signed here. The per-server clients in
        // doipConnectMap are separate DoipClientImpl objects.
        if (this.doipMessageSigner != null)
            this.doipMessageSigner.signMessage(msg);
        super.sendMessage(msg, cb);
    }

}
