/*
 * A cluster-aware DOIP client that spreads each operation over several DOIP servers and merges
 * their answers. At construction it resolves the router record through AuditIrpClient and parses
 * its "cluster" JSON string. From that JSON it reads the member list, evaluates script functions
 * into its own engine, and maps each operation name to RouteInfo and JoinInfo. Each overridden
 * operation builds a DoipParam and picks target servers with getDoipServersByRouteInfo.
 * callServersAndJoin then sends to each server over a cached per-server client and joins the
 * replies in one shared aggregator. initClientVariables must run before initClientFromRouter,
 * because it creates the objects the latter fills.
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
import org.syrorio.doip.cluster.callback.DDOClusterDoipInvocationCallback;
import org.syrorio.doip.cluster.callback.DOIPInvocationCallback;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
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
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

/**
 * 已弃用
 */
@Deprecated
public class DOAClient extends org.syrorio.doip.endpoint.client.DoipClientImpl {

    //签名用
    private DoipMessageSigner doipMessageSigner;

    //审核系统irp客户端
    private AuditIrpClient repoIrpClient;
    /**
     * Supplies repoName for the router lookup, the optional key pair for signing, and the
     * publicKey used as the requester in routing and join-count calls.
     */
    private EndpointConfig routerConfig;

    /**
     * Cluster server addresses in the order given by clusterInfo. Default routing indexes into
     * this array, and it is returned whole whenever routing falls back to all servers.
     */
    private String[] members;

    //路由模块的operation到routeInfo的映射，用来计算doip server服务器
    private Map<String, RouteInfo> doipOperationToRouteInfo;
    //路由模块的operation到joinInfo的映射，用来进行结果汇聚
    private Map<String, JoinInfo> doipOperationToJoinInfo;

    //doip server地址到doipClient的映射 (per cluster client, as its clients sign with its signer)
    Map<String, DoipClientImpl> doipConnectMap = new HashMap<>();

    static Logger Logger = LogManager.getLogger(DOAClient.class);

    /**
     * Script engine private to this client. initEngine evaluates functions into it, routing and
     * join-count scripts run in it, and its doipClusterUtil holds the same member list.
     */
    private NashornScriptEngineUtil engineUtil;

    /**
     * The order matters: initClientVariables creates repoIrpClient, the engine and the maps that
     * initClientFromRouter then fills.
     */
    public DOAClient(EndpointConfig routerConfig) throws IrpClientException, ScriptException {
        initClientVariables(routerConfig);
        initClientFromRouter();
        Logger.info("The DoipClusterClient has been initialized");
    }

    //初始化clientImpl的顶层参数
    public void initClientVariables(EndpointConfig routerConfig) {
        this.routerConfig = routerConfig;
        this.repoIrpClient = new AuditIrpClient(routerConfig);
        Logger.info("The repoIrpClient initialization has done");

        // Unless both keys are configured, a fresh SM2 key pair is generated, so each instance
        // signs with its own new key.
        if (routerConfig.publicKey == null || routerConfig.privateKey == null) {
            this.doipMessageSigner = new SM2Signer(SM2Util.generateSM2KeyPair());
        } else {
            // The whole routerConfig is serialised to JSON and handed to SM2KeyPair.fromJson to
            // build the signing key pair.
            this.doipMessageSigner = new SM2Signer(SM2KeyPair.fromJson(new Gson().toJson(routerConfig)));
        }
        //ClusterClient自己的引擎，和个体servers相互隔离
        this.engineUtil = new NashornScriptEngineUtil(null);
        this.doipOperationToRouteInfo = new HashMap<>();
        this.doipOperationToJoinInfo = new HashMap<>();
    }

    //初始化client
    public void initClientFromRouter() throws IrpClientException, ScriptException {
        // The router record is resolved under a fixed prefix plus repoName; for example, repoName
        // "r1" resolves "bdtest/r1".
        String repoIdentifier = "bdtest/" + routerConfig.repoName;

        //获取routerIrp中的信息
        StateInfoBase routerInfo = repoIrpClient.resolve(repoIdentifier);
        if (routerInfo == null) {
            Logger.error("InitClientFromRouter failed, the StateInfoBase is empty");
            throw new IrpClientException("InitClientFromRouter failed");
        }

        JsonObject handleValues = routerInfo.handleValues;
        if (handleValues == null || handleValues.isJsonNull()) {
            Logger.error("InitClientFromRouter failed, the HandleValues in StateInfoBase is empty.");
            throw new IrpClientException("InitClientFromRouter failed");
        }

        // The value of "cluster" must be a JSON string, which is parsed into an object below
        // rather than read as a nested object.
        if (handleValues.get("cluster") == null || handleValues.get("cluster").isJsonNull()) {
            Logger.error("Router's HandleValue doesn't contain cluster info");
            throw new IrpClientException("InitClientFromRouter failed");
        }

        Gson gson = new Gson();
        // handleValues is replaced by the parsed cluster object. The three resolver calls that
        // follow all read from this object.
        handleValues = gson.fromJson(handleValues.get("cluster").getAsString(), JsonObject.class);

        //members赋值
        resolveClusterInfo(handleValues);

        //初始化engine
        initEngine(handleValues);

        //解析routeInfo及joinInfo函数
        resolveRouteJoinInfo(handleValues);
    }

    //解析出clusterInfo里面的值，初始化members
    public void resolveClusterInfo(JsonObject handleValues) {
        // A missing or null clusterInfo leaves members unset. A value that is not an array gives
        // an empty member list.
        JsonElement clusterInfo = handleValues.get("clusterInfo");
        if (clusterInfo == null || clusterInfo.isJsonNull()) {
            return;
        }
        List<String> doipServers = new LinkedList<>();
        if (clusterInfo.isJsonArray()) {
            JsonArray doipServerInfoArray = clusterInfo.getAsJsonArray();
            for (JsonElement doipServer : doipServerInfoArray) {
                doipServers.add(doipServer.getAsString());
            }
        }
        // The engine and this client hold the same servers, so scripts see the same members that
        // default routing picks from.
        engineUtil.doipClusterUtil.setMembers(doipServers);
        this.members = new String[doipServers.size()];
        for (int i = 0; i < doipServers.size(); i++) {
            this.members[i] = doipServers.get(i);
        }
    }

    //解析出functions里面的值，初始化engine
    public void initEngine(JsonObject handleValues) throws ScriptException {
        // Only the values of functions are used, and each must be a JSON string of script source;
        // the keys serve only to iterate.
        JsonElement functions = handleValues.get("functions");
        if (functions == null || functions.isJsonNull()) {
            return;
        }
        if (functions.isJsonObject()) {
            JsonObject functionsObj = functions.getAsJsonObject();
            for (String funcName : functionsObj.keySet()) {
                String funcScript = functionsObj.get(funcName).getAsString();
                // The scripts are evaluated into this client's engine, so the funcName values in
                // routeInfo and joinInfo can later call these definitions.
                engineUtil.evalFunction(funcScript);
            }
        }
    }

    //解析出routeInfo及joinInfo里面的值，初始化doipOperationName到routeInfo及joinInfo的map
    public void resolveRouteJoinInfo(JsonObject handleValues) {
        // Each routeInfo entry maps an operation name to a JSON string that is parsed into a
        // RouteInfo. Because of this early return, a missing routeInfo also skips joinInfo
        // parsing.
        JsonElement routeInfos = handleValues.get("routeInfo");
        if (routeInfos == null || routeInfos.isJsonNull()) {
            return;
        }

        Gson gson = new Gson();

        if (routeInfos.isJsonObject()) {
            JsonObject routeInfosMap = routeInfos.getAsJsonObject();
            for (String doipOperationName : routeInfosMap.keySet()) {
                String doipFunctionRouteInfoJson = routeInfosMap.get(doipOperationName).getAsString();
                RouteInfo doipFunctionRouteInfo = gson.fromJson(doipFunctionRouteInfoJson, RouteInfo.class);
                doipOperationToRouteInfo.put(doipOperationName, doipFunctionRouteInfo);
            }
        }

        // joinInfo entries follow the same layout as routeInfo and are stored per operation name
        // for result joining.
        JsonElement joinInfos = handleValues.get("joinInfo");
        if (joinInfos == null || joinInfos.isJsonNull()) {
            return;
        }
        if (joinInfos.isJsonObject()) {
            JsonObject joinInfosMap = joinInfos.getAsJsonObject();
            for (String doipOperationName : joinInfosMap.keySet()) {
                String doipFunctionJoinInfoJson = joinInfosMap.get(doipOperationName).getAsString();
                JoinInfo doipFunctionJoinInfo = gson.fromJson(doipFunctionJoinInfoJson, JoinInfo.class);
                doipOperationToJoinInfo.put(doipOperationName, doipFunctionJoinInfo);
            }
        }
    }


    //重写父类对应operation方法
    @Override
    public void hello(String id, DoipMessageCallback cb) {
        // Every operation override follows the same steps: wrap the arguments in a DoipParam,
        // choose servers by routeInfo, then send and join.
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
        DoipParam doipParam = new DoipParam(BasicOperations.Create, targetDOIPServiceID, null, null, false, digitalObject);
        String[] targetDoipServers = getDoipServersByRouteInfo(doipParam);
        callServersAndJoin(doipParam, targetDoipServers, cb);
    }

    @Override
    public void update(DigitalObject digitalObject, DoipMessageCallback cb) {
        // update routes on digitalObject.id, so digitalObject must not be null.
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

    /**
     * 根据doip server地址获得对应的doipClient，如果是新地址的话连接doip server，若是已经连上过了则重新连接
     */
    public DoipClientImpl getDoipClientForServer(String targetDoipServer) {
        // A cached client is reconnected on every call. A new client is cached before it connects,
        // so even after a failed connect it stays in the map and is returned.
        DoipClientImpl doipClientImpl = doipConnectMap.getOrDefault(targetDoipServer, null);
        try {
            if (doipClientImpl == null) {
                // The per-server client signs what it sends, like this client's own sendMessage.
                doipClientImpl = new DoipClientImpl() {
                    @Override
                    public void sendMessage(DoipMessage msg, DoipMessageCallback cb) {
                        if (doipMessageSigner != null)
                            doipMessageSigner.signMessage(msg);
                        super.sendMessage(msg, cb);
                    }
                };
                doipConnectMap.put(targetDoipServer, doipClientImpl);
                doipClientImpl.connect(ClientConfig.fromUrl(targetDoipServer));
            } else {
                doipClientImpl.reconnect();
            }
        } catch (Exception e) {
            // Connection errors are logged rather than thrown, so the caller may receive a client
            // that is not connected.
            e.printStackTrace();
            Logger.error(targetDoipServer + " cannot be correctly connected");
        }
        return doipClientImpl;
    }


    //通过routeInfo计算出需要发请求给哪些server
    public String[] getDoipServersByRouteInfo(DoipParam doipParam) {
        try {
            // The composed request is built first, so both the script path and the hash modes see
            // the same header and body.
            JsonObject routeInfoArg = composeRouteInfoArg(doipParam.operation, doipParam.identifier,
                    doipParam.sp, doipParam.element, doipParam.includeElementData, doipParam.digitalObject);
            String operationName = doipParam.operation.getName();
            RouteInfo routeInfo = doipOperationToRouteInfo.getOrDefault(operationName, null);
            // An operation with no routeInfo throws into the catch below, which falls back to
            // every member.
            if (routeInfo == null) {
                throw new Exception("The function has not routeInfo");
            }
            // A null useDefault means a named script chooses the targets. The script receives the
            // composed request and the requester public key, or JSON null when no key is
            // configured.
            if (routeInfo.useDefault == null) {
                JsonElement requester = routerConfig.publicKey == null ? JsonNull.INSTANCE : new JsonPrimitive(routerConfig.publicKey);
                return engineUtil.invokeFunction(routeInfo.funcName, String[].class, routeInfoArg, requester);
            }


            switch (routeInfo.useDefault) {
                case byRequester:
                    // The requester key is read as hex and reduced modulo the member count. For
                    // example, key "ff" with 4 members gives 255 mod 4 = 3, the fourth member.
                    int val = new BigInteger(routerConfig.publicKey, 16).mod(new BigInteger(this.members.length + "")).intValue();
                    while (val < 0 && this.members.length > 0)
                        val += this.members.length;
                    return new String[]{this.members[val]};
                case byArgHash:
                    // Java's % keeps the sign of the hash, so the loop lifts negative results into
                    // range. For example, hash -7 with 3 members gives -1, which becomes 2.
                    val = routeInfoArg.hashCode();
                    val = val % this.members.length;
                    while (val < 0)
                        val += this.members.length;
                    return new String[]{this.members[val]};
                case byJsonPropHash:
                    // Hashes the JSON text of the property named by routeInfo.param, so requests
                    // with equal property values always go to the same member.
                    JsonElement jo = RouteJoinUtil.tryLoadJsonProp(routeInfoArg, routeInfo.param);
                    val = jo.toString().hashCode() % this.members.length;
                    while (val < 0)
                        val += this.members.length;
                    return new String[]{this.members[val]};

                // Any other useDefault value sends to all members.
                default:
                    return this.members;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getDoipServersByRouteInfo has something wrong, all servers are returned.");
            return this.members;
        }
    }

    //计算算路信息
    public JsonObject composeRouteInfoArg(BasicOperations operation, String identifier,
                                          SearchParameter sp, String element, boolean includeElementData, DigitalObject digitalObject) {
        // The result has the shape {header:{identifier, attributes?}, body?}, which routing
        // scripts and the hash modes read.
        JsonObject composedRes = new JsonObject();
        JsonObject headerProperties = new JsonObject();

        headerProperties.addProperty("identifier", identifier);

        switch (operation) {
            case Retrieve:
                JsonObject retrieveAttributes = new JsonObject();
                if (element != null) {
                    retrieveAttributes.addProperty("element", element);
                }
                if (includeElementData) {
                    retrieveAttributes.addProperty("includeElementData", "true");
                }
                // attributes is added only when element or includeElementData set something, so a
                // plain retrieve carries just the identifier.
                if (!retrieveAttributes.equals(new JsonObject())) {
                    headerProperties.add("attributes", retrieveAttributes);
                }
                break;
            case Search:
                JsonObject searchAttributes = new JsonObject();
                // sp must be non-null for Search, and all four fields are always written.
                searchAttributes.addProperty("query", sp.query);
                searchAttributes.addProperty("pageNum", sp.pageNum);
                searchAttributes.addProperty("pageSize", sp.pageSize);
                searchAttributes.addProperty("type", sp.type);
                headerProperties.add("attributes", searchAttributes);
                break;
            case Create:
            case Update:
                // Create and Update need a non-null digitalObject, whose string form becomes the
                // body.
                composedRes.addProperty("body", digitalObject.toString());
                break;
            default:
                break;
        }
        composedRes.add("header", headerProperties);

        return composedRes;
    }


    // 通过doipParam发doip消息给目标doip servers，并根据joinInfo对结果合并
    public void callServersAndJoin(DoipParam doipParam, String[] targetDoipServers,
                                   DoipMessageCallback cb) {
        // joinInfo is null when none is configured for the operation; it is passed on as-is to
        // getJoinCount and to the aggregator.
        JoinInfo joinInfo = this.doipOperationToJoinInfo.get(doipParam.operation.getName());
        int serversNum = targetDoipServers.length;
        // The join count is computed synchronously here, with an empty JsonObject as the appendix
        // argument.
        int count = RouteJoinUtil.getJoinCount(routerConfig.publicKey, engineUtil, joinInfo, targetDoipServers.length, new JsonObject());
        // The count is clamped to the number of servers; for example, count 5 with 2 servers
        // becomes 2.
        if (serversNum < count)
            count = serversNum;
        if (count > 0) {
            // One aggregator takes the replies from every server. In this path its cookie, cluster
            // client, DOIDs, message and appendixes are all null.
            DDOClusterDoipInvocationCallback ddoClusterDoipInvocationCallback =
                    new DDOClusterDoipInvocationCallback(null, null,
                            null, null,
                            cb, count,
                            engineUtil,
                            joinInfo, null);
            for (String targetDoipServer : targetDoipServers) {
                DoipClientImpl doipClientImpl = getDoipClientForServer(targetDoipServer);
                // Each invocation callback is given the request identifier, not the server
                // address, and no message.
                DOIPInvocationCallback invocationCallback = new DOIPInvocationCallback(doipParam.identifier, null, ddoClusterDoipInvocationCallback);
                switch (doipParam.operation) {
                    case Hello:
                        doipClientImpl.hello(doipParam.identifier, invocationCallback);
                        break;
                    case Delete:
                        doipClientImpl.delete(doipParam.identifier, invocationCallback);
                        break;
                    case ListOps:
                        doipClientImpl.listOperations(doipParam.identifier, invocationCallback);
                        break;

                    case Create:
                        doipClientImpl.create(doipParam.identifier, doipParam.digitalObject, invocationCallback);
                        break;
                    case Update:
                        doipClientImpl.update(doipParam.digitalObject, invocationCallback);
                        break;
                    case Search:
                        doipClientImpl.search(doipParam.identifier, doipParam.sp, invocationCallback);
                        break;
                    case Retrieve:
                        doipClientImpl.retrieve(doipParam.identifier, doipParam.element,
                                doipParam.includeElementData, invocationCallback);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // When the count is not positive, nothing is sent and the caller gets a plain message
            // whose UTF-8 body reads "count is 0".
            DoipMessage errDoipMessage = new DoipMessage(doipParam.identifier, "");
            errDoipMessage.body.encodedData = "count is 0".getBytes(StandardCharsets.UTF_8);
            Logger.warn("count is 0");
            cb.onResult(errDoipMessage);
        }
    }

    //签名后发送消息
    @Override
    public void sendMessage(DoipMessage msg, DoipMessageCallback cb) {
        // Signing happens before the parent sends, so every message passing through this client
        // carries a signature when a signer is set.
        if (doipMessageSigner != null)
            doipMessageSigner.signMessage(msg);
        super.sendMessage(msg, cb);
    }

}
