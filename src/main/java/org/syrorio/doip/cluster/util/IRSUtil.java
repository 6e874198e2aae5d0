/*
 * Fills a record's "appendixes" object with the handle values of records it references. Each is
 * resolved through DOResolutionUtil.getDOInfo only when not already present. parseTargetDOID does
 * this for one given id and returns the values; expandAppendixes does it for the ids in bcoId and
 * repoId. Checked resolution errors are rethrown as RuntimeException.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.irp.exception.IrpClientException;

public class IRSUtil {
    public static JsonObject parseTargetDOID(JsonObject currentAppendixes, String targetDOID, AuditIrpClient irsClient) {
        if (targetDOID == null) throw new NullPointerException("targetDOID to resolve from appendix is null");
        // A cached entry is used only if it is a JSON object; a null or primitive entry is
        // resolved again and replaced by add.
        if (currentAppendixes
                .has(targetDOID) && !currentAppendixes.get(targetDOID)
                .isJsonNull() && currentAppendixes.get(targetDOID).isJsonObject()) {
            return currentAppendixes.get(targetDOID).getAsJsonObject();
        }
        JsonObject targetHandleValues = null;
        try {
            targetHandleValues = DOResolutionUtil.getDOInfo(irsClient, targetDOID);
        } catch (IrpClientException e) {
            throw new RuntimeException(e);
        }
        // Storing the result in the caller's appendixes means a later lookup of the same id needs
        // no resolve.
        currentAppendixes.add(targetDOID, targetHandleValues);
        return targetHandleValues;
    }

    public static void expandAppendixes(JsonObject doInfo, AuditIrpClient irsClient) {
        JsonObject appendixes;
        if (!doInfo.has("appendixes")) {
            doInfo.add("appendixes", appendixes = new JsonObject());
        } else {
            appendixes = doInfo.get("appendixes").getAsJsonObject();
        }
        String[] toAppends = new String[]{"bcoId", "repoId"};
        for (String toAppend : toAppends) {
            // An id that is already a key in appendixes is skipped, so a record fetched once is
            // not resolved again for this object.
            if (doInfo.has(toAppend) && !appendixes.has(doInfo.get(toAppend).getAsString())) {
                JsonObject targetHandleValues = null;
                try {
                    targetHandleValues = DOResolutionUtil.getDOInfo(irsClient, doInfo.get(toAppend).getAsString()); // also expands the target's own appendixes
                    appendixes.add(doInfo.get(toAppend).getAsString(), targetHandleValues);
                } catch (IrpClientException e) {
                    throw new RuntimeException(e);
                }

            }
        }
    }
}
