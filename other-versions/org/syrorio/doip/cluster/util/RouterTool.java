/*
 * Resolves an id through the audit IRP client, reads the cluster description stored in its handle
 * values and configures routing from it. verifyCluster must run first. It checks that bdoList,
 * bcoId, appendixes and the accessRules of the bcoId appendix are present, and it returns the
 * handle values that the two parse methods read without further checks. parseClusterInfo fills the
 * engine's array of DOIP servers. parseAccessRules loads script functions into the engine and
 * fills the caller's per-operation route and join maps.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class RouterTool {
  Logger Logger = LogManager.getLogger(RouterTool.class);
  private AuditIrpClient irsClient;
  private NashornScriptEngineUtil engineUtil;

  public RouterTool(AuditIrpClient irsClient, NashornScriptEngineUtil engineUtil) {
    this.irsClient = irsClient;
    this.engineUtil = engineUtil;
  }

  public JsonObject verifyCluster(String id) throws IrpClientException {
    // A null result or null handle values both mean the router cannot resolve the id.
    StateInfoBase content = irsClient.resolve(id);
    if (content == null || content.handleValues == null || content.handleValues.isJsonNull()) {
      throw new IrpClientException("BDO's info isn't in the router, id cannot be resolved");
    }
    JsonObject BDOInfo = content.handleValues;
    if (BDOInfo.get("bdoList") == null || BDOInfo.get("bdoList").isJsonNull()
        || BDOInfo.get("bcoId") == null || BDOInfo.get("bcoId").isJsonNull()
        || BDOInfo.get("appendixes") == null || BDOInfo.get("appendixes").isJsonNull()) {
      throw new IrpClientException("BDO doesn't have enough cluster info");
    }
    String bcoId = BDOInfo.get("bcoId").getAsString();
    JsonObject appendixes = BDOInfo.get("appendixes").getAsJsonObject();
    // appendixes[bcoId] must also be a JSON object; otherwise getAsJsonObject throws before this
    // check can report it.
    if (appendixes.get(bcoId) == null || appendixes.get(bcoId).isJsonNull()
        || appendixes.get(bcoId).getAsJsonObject().get("accessRules") == null
        || appendixes.get(bcoId).getAsJsonObject().get("accessRules").isJsonNull()) {
      throw new IrpClientException("BDO doesn't have enough cluster info");
    }
    Logger.info(new GsonBuilder().setPrettyPrinting().create().toJson(BDOInfo));
    return BDOInfo;
  }

  /**
   * Uses the engine passed in, not the field, and replaces the server array rather than appending
   * to it.
   */
  public void parseClusterInfo(JsonObject BDOInfo, NashornScriptEngineUtil engineUtil) {
    JsonArray bdoList = BDOInfo.get("bdoList").getAsJsonArray();
    JsonObject appendixes = BDOInfo.get("appendixes").getAsJsonObject();
    List<String> BDRepoIDs = new LinkedList<>();

    // Keeps only ids that have an appendix entry, in list order: bdoList ["a","b","c"] with
    // appendixes for a and c yields servers ["a","c"] and logs b as an error.
    for (JsonElement bdoId : bdoList) {
      String bdo = bdoId.getAsString();
      if (appendixes.get(bdo) == null || appendixes.get(bdo).isJsonNull()) {
        Logger.error(bdo + " cannot be parsed by Router");
        continue;
      }
      BDRepoIDs.add(bdo);
    }
    engineUtil.doipClusterUtil.doipServers = new String[BDRepoIDs.size()];
    for (int i = 0; i < BDRepoIDs.size(); i++) {
      engineUtil.doipClusterUtil.doipServers[i] = BDRepoIDs.get(i);
    }
  }

  public void parseAccessRules(Map<String, RouteInfo> doipOperationToRouteInfo, Map<String, JoinInfo> doipOperationToJoinInfo,
                               JsonObject BDOInfo) throws ScriptException {

    String bcoId = BDOInfo.get("bcoId").getAsString();
    JsonObject appendixes = BDOInfo.get("appendixes").getAsJsonObject();
    JsonObject accessRulesJO = appendixes.get(bcoId).getAsJsonObject().get("accessRules").getAsJsonObject();

    // Each value must be a script string, and all of them are evaluated into the field engine
    // before any route or join entry is read.
    JsonElement functions = accessRulesJO.get("functions");
    if (functions != null && (!functions.isJsonNull()) && functions.isJsonObject()) {
      JsonObject functionsObj = functions.getAsJsonObject();
      for (String funcName : functionsObj.keySet()) {
        String funcScript = functionsObj.get(funcName).getAsString();
        engineUtil.evalFunction(funcScript);
      }
    }

    // The caller's maps are filled in place, and an operation already present is overwritten.
    Gson gson = new Gson();

    JsonElement routeInfos = accessRulesJO.get("routeInfo");
    if (routeInfos != null && (!routeInfos.isJsonNull()) && routeInfos.isJsonObject()) {
      JsonObject routeInfosMap = routeInfos.getAsJsonObject();
      for (String doipOperationName : routeInfosMap.keySet()) {
        // Every entry must be a JSON object, which Gson maps field by field onto RouteInfo.
        JsonObject doipFunctionRouteInfoJson = routeInfosMap.get(doipOperationName).getAsJsonObject();
        RouteInfo doipFunctionRouteInfo = gson.fromJson(doipFunctionRouteInfoJson, RouteInfo.class);
        doipOperationToRouteInfo.put(doipOperationName, doipFunctionRouteInfo);
      }
    }

    JsonElement joinInfos = accessRulesJO.get("joinInfo");
    if (joinInfos != null && (!joinInfos.isJsonNull()) && joinInfos.isJsonObject()) {
      JsonObject joinInfosMap = joinInfos.getAsJsonObject();
      for (String doipOperationName : joinInfosMap.keySet()) {
        // Join entries become the JoinInfo objects whose useDefault or joinFuncName decides how
        // replies from several nodes are combined.
        JsonObject doipFunctionJoinInfoJson = joinInfosMap.get(doipOperationName).getAsJsonObject();
        JoinInfo doipFunctionJoinInfo = gson.fromJson(doipFunctionJoinInfoJson, JoinInfo.class);
        doipOperationToJoinInfo.put(doipOperationName, doipFunctionJoinInfo);
      }
    }

  }
}
