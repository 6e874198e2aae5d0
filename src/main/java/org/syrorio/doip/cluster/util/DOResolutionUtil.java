/*
 * Resolves digital-object identifiers through an AuditIrpClient and reads the JSON handle values
 * that come back. getDOInfo resolves one id and, through IRSUtil, fills its "appendixes" with the
 * records named by bcoId and repoId. getAndVerifyDDOInfo adds checks that a DDO record has
 * bdoList, bcoId, appendixes, and an accessRules entry under the appendix for its bcoId. The
 * getDDO* helpers turn parts of such a record into an array of sub-ids or into per-operation maps
 * of RouteInfo, JoinInfo and ForkInfo parsed with one shared Gson. verifyBDOInfo and the getDOType
 * overloads handle single records.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.entity.BDWType;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.syrorio.sc.bean.ForkInfo;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;

public class DOResolutionUtil {
    private static final Logger LOGGER = LogManager.getLogger(DOResolutionUtil.class);

    /**
     * Gson instances are thread-safe, so this one serves every static method.
     */
    private static final Gson gson = new Gson();

    public static String[] getDDOClusterInfo(JsonObject ddoInfo) {
        JsonArray doList = ddoInfo.get("bdoList").getAsJsonArray();
        List<String> subDOIDsList = new ArrayList<>();
        // Each element is read with getAsString, so the list is expected to hold JSON string
        // values.
        for (JsonElement doid : doList) subDOIDsList.add(doid.getAsString());
        return subDOIDsList.toArray(new String[0]);
    }

    public static Map<String, RouteInfo> getDDORouteInfo(JsonObject bcoAccessRules) {
        JsonElement routeInfos = bcoAccessRules.get("routeInfo");
        Map<String, RouteInfo> res = new HashMap<>();
        // Unlike joinInfo and forkInfo, routeInfo is required. The assert runs only with
        // assertions enabled; otherwise a missing key surfaces at the next line as a
        // NullPointerException.
        assert routeInfos != null && !routeInfos.isJsonNull() && routeInfos.isJsonObject();
        JsonObject routeInfosMap = routeInfos.getAsJsonObject();
        // Keys are DOIP operation names and each value must be a JSON object; for example
        // {"retrieve": {...}} yields one entry "retrieve" mapped to a RouteInfo.
        for (String doipOperationName : routeInfosMap.keySet()) {
            JsonObject doipFunctionRouteInfoJson = routeInfosMap.get(doipOperationName).getAsJsonObject();
            RouteInfo doipFunctionRouteInfo = gson.fromJson(doipFunctionRouteInfoJson, RouteInfo.class);
            res.put(doipOperationName, doipFunctionRouteInfo);
        }
        return res;
    }

    public static Map<String, JoinInfo> getDDOJoinInfo(JsonObject bcoAccessRules) {
        JsonElement joinInfos = bcoAccessRules.get("joinInfo");
        Map<String, JoinInfo> res = new HashMap<>();
        // An absent, null or non-object joinInfo yields an empty map rather than an error, so a
        // DDO without join rules still passes.
        if (joinInfos == null || joinInfos.isJsonNull() || !joinInfos.isJsonObject()) {
            return res;
        }
        JsonObject joinInfosMap = joinInfos.getAsJsonObject();
        for (String doipOperationName : joinInfosMap.keySet()) {
            JsonObject doipFunctionJoinInfoJson = joinInfosMap.get(doipOperationName).getAsJsonObject();
            JoinInfo doipFunctionJoinInfo = gson.fromJson(doipFunctionJoinInfoJson, JoinInfo.class);
            res.put(doipOperationName, doipFunctionJoinInfo);
        }
        return res;
    }

    public static Map<String, ForkInfo> getDDOForkInfo(JsonObject bcoAccessRules) {
        JsonElement forkInfos = bcoAccessRules.get("forkInfo");
        Map<String, ForkInfo> res = new HashMap<>();
        // As with joinInfo, missing fork rules give an empty map.
        if (forkInfos == null || forkInfos.isJsonNull() || !forkInfos.isJsonObject()) {
            return res;
        }
        JsonObject forkInfosMap = forkInfos.getAsJsonObject();
        for (String doipOperationName : forkInfosMap.keySet()) {
            JsonObject doipFunctionForkInfoJson = forkInfosMap.get(doipOperationName).getAsJsonObject();
            ForkInfo doipFunctionForkInfo = gson.fromJson(doipFunctionForkInfoJson, ForkInfo.class);
            res.put(doipOperationName, doipFunctionForkInfo);
        }
        return res;
    }

    public static JsonObject getAndVerifyDDOInfo(AuditIrpClient irsClient, String ddoID) throws IrpClientException {
            // getDOInfo throws when the resolved values are missing and returns the record with
            // appendixes already expanded, which verifyDDOInfo needs in order to find the bcoId
            // entry.
            JsonObject ddoInfo = getDOInfo(irsClient, ddoID);
            if (ddoInfo.isJsonNull()) {
                throw new IrpClientException("DDO's info isn't in the router, id cannot be resolved");
            }
            verifyDDOInfo(ddoInfo);
        return ddoInfo;
    }

    public static JsonObject getDOInfo(AuditIrpClient irsClient, String doid) throws IrpClientException {
        StateInfoBase content = irsClient.resolve(doid);
        LOGGER.info("resolve, " + doid + "->" + gson.toJson(content));
        if (content == null || content.handleValues == null || content.handleValues.isJsonNull()) {
            throw new IrpClientException("DO's info isn't in the router, id cannot be resolved");
        }
        // Mutates the returned object in place. Appendixes for bcoId and repoId are resolved and
        // added, costing one resolve for each referenced record not already present.
        IRSUtil.expandAppendixes(content.handleValues, irsClient);
        return content.handleValues;
    }

    public static JsonObject verifyDDOInfo(JsonObject ddoInfo) throws IrpClientException {
        if (ddoInfo.get("bdoList") == null || ddoInfo.get("bdoList").isJsonNull() ||
                ddoInfo.get("bcoId") == null || ddoInfo.get("bcoId").isJsonNull() ||
                ddoInfo.get("appendixes") == null || ddoInfo.get("appendixes").isJsonNull()) {
            throw new IrpClientException("DDO doesn't have enough info, bdoList or bcoId or appendixes cannot be verified");
        }
        // The bcoId value names the appendix entry that must carry accessRules; for example, bcoId
        // "x" requires appendixes.x.accessRules to be present and non-null.
        String bcoId = ddoInfo.get("bcoId").getAsString();
        JsonObject appendixes = ddoInfo.get("appendixes").getAsJsonObject();
        if (appendixes.get(bcoId) == null || appendixes.get(bcoId).isJsonNull() ||
                appendixes.get(bcoId).getAsJsonObject().get("accessRules") == null ||
                appendixes.get(bcoId).getAsJsonObject().get("accessRules").isJsonNull()) {
            throw new IrpClientException("DDO doesn't have enough info , accessRules cannot be verified");
        }
        return ddoInfo;
    }

    public static void verifyBDOInfo(JsonObject doInfo) throws IrpClientException {
        // A record with both address and version passes unchanged; otherwise both are copied from
        // the appendix named by repoId.
        if (doInfo.has("address") && doInfo.has("version")) return;
        else if (doInfo.has("repoId")) {
            // Expects appendixes to already hold the record named by repoId, as expandAppendixes
            // adds it.
            JsonObject repoInfo = doInfo.getAsJsonObject("appendixes").get(doInfo.get("repoId").getAsString()).getAsJsonObject();
            // doInfo is modified in place, so later readers find address and version at the top
            // level.
            doInfo.add("address", repoInfo.get("address"));
            doInfo.add("version", repoInfo.get("version"));
        } else {
            throw new IrpClientException("BDO doesn't have enough info , accessRules cannot be verified");
        }
    }

    public static BDWType getDOType(AuditIrpClient irsClient, String doid) throws IrpClientException {
            // Resolves without expanding appendixes, unlike getDOInfo.
            StateInfoBase content = irsClient.resolve(doid);
            if (content == null || content.handleValues == null || content.handleValues.isJsonNull()) {
                throw new IrpClientException("DO's info isn't in the router, id cannot be resolved");
            }
            JsonObject doInfo = content.handleValues;
            if (doInfo.get("bdwType") == null || doInfo.get("bdwType").isJsonNull()) {
                // Returns null when bdwType is absent, whereas the JsonObject overload defaults to
                // BDWType.DO.
                return null;
            }
            String bdwType = doInfo.get("bdwType").getAsString();
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException.
            return BDWType.valueOf(bdwType);
    }

    public static BDWType getDOType(JsonObject doInfo) {
        if (doInfo.get("bdwType") == null || doInfo.get("bdwType").isJsonNull()) {
            // A record with no bdwType counts as a plain DO.
            return BDWType.DO;
        }
        String bdwType = doInfo.get("bdwType").getAsString();
        return BDWType.valueOf(bdwType);
    }
}
