/*
 * Represents a composite object whose requests are routed to other objects by rules kept in its
 * JSON description. The constructor takes the access rules stored in the appendixes under the
 * object's own bcoId and turns them into route, join and fork tables keyed by operation name. Each
 * sendMessage call looks up the entries for the message's operation and builds a fresh
 * RouteCallback carrying the join and fork data. It then hands the route entry to RouteJoinUtil,
 * which reports through that callback wrapped in an auto-cancel wrapper.
 */
package org.syrorio.doip.cluster.entity;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.cluster.callback.AutoCancelRouteResultCallback;
import org.syrorio.doip.cluster.callback.RouteCallback;
import org.syrorio.doip.cluster.client.DoaClusterClient;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.ForkInfo;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class DDOEntity implements DOEntity {
  private final Map<String, RouteInfo> ddoRouteInfo;
  private final Map<String, JoinInfo> ddoJoinInfo;
  private final Map<String, ForkInfo> ddoForkInfo;
  private final String[] bdoList;
  private final JsonObject bcoAccessRules;

  final NashornScriptEngineUtil engineUtil;
  private final JsonObject appendixes;
  private final JsonObject ddoInfo;

  private final DoaClusterClient client;

  /**
   * The JSON must hold bcoId, appendixes, an entry in appendixes under that bcoId with an
   * accessRules object, and bdoList. The chained Gson getters are called on whatever get returns,
   * so a missing key stops construction.
   */
  public DDOEntity(JsonObject ddoInfo, DoaClusterClient client) {
    this.ddoInfo = ddoInfo;
    String bcoId = ddoInfo.get("bcoId").getAsString();
    appendixes = ddoInfo.get("appendixes").getAsJsonObject();
    bcoAccessRules = appendixes.get(bcoId).getAsJsonObject().get("accessRules").getAsJsonObject();
    ddoRouteInfo = DOResolutionUtil.getDDORouteInfo(bcoAccessRules);
    ddoJoinInfo = DOResolutionUtil.getDDOJoinInfo(bcoAccessRules);
    ddoForkInfo = DOResolutionUtil.getDDOForkInfo(bcoAccessRules);
    bdoList = JsonUtil.fromJson(ddoInfo.get("bdoList"), String[].class);
    this.client = client;
    // The script engine helper is given this entity, so it is created last, after every other
    // field is set.
    engineUtil = new NashornScriptEngineUtil(this);
  }

  public JsonObject getDdoInfo() {
    return ddoInfo;
  }

  public DoaClusterClient getDoaClient() {
    return client;
  }

  public Map<String, RouteInfo> getDdoRouteInfo() {
    return ddoRouteInfo;
  }

  public NashornScriptEngineUtil getEngineUtil() {
    return engineUtil;
  }

  public Map<String, JoinInfo> getDdoJoinInfo() {
    return ddoJoinInfo;
  }

  public JsonObject getAppendixes() {
    return appendixes;
  }

  public String[] getBDOList() {
    return bdoList;
  }

  public JsonObject getAccessRules() {
    return bcoAccessRules;
  }

  @Override
  public BDWType getType() {
    return BDWType.DDO;
  }

  @Override
  public void sendMessage(
      DoaClusterClient client,
      DoipMessage doipMessage,
      DoipMessageCallback doipMessageCallback,
      EndpointConfig routerConfig) {

    // The operation named in the request header selects the entries from all three tables; an
    // operation with no entry in a table passes null for it.
    BasicOperations operation = BasicOperations.getDoOp(doipMessage.header.parameters.operation);
    // Each call gets a new empty map, so no routing state is shared between two requests to the
    // same entity. The client used here is the parameter, not the field of the same name.
    RouteCallback routeCallback =
        new RouteCallback(
            new HashMap<>(),
            client,
            doipMessage,
            doipMessageCallback,
            routerConfig,
            operation,
            engineUtil,
            ddoJoinInfo.get(operation.getName()),
            ddoForkInfo.get(operation.getName()),
            appendixes);

    // Routing starts from this operation's route entry, and results reach the RouteCallback
    // through the auto-cancel wrapper.
    RouteJoinUtil.route(
        doipMessage,
        routerConfig,
        ddoRouteInfo.get(operation.getName()),
        engineUtil,
        new AutoCancelRouteResultCallback(routeCallback, 50));
  }
}
