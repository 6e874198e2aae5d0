/*
 * Collects replies keyed by a numeric count and merges them into one ContractResult. The result
 * holds a JSON object that maps each count to its reply, converted to JSON. The constructor
 * derives a threshold from the expected total, and addDoipResult may be called from several
 * threads before mergeFinalResult runs.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.sc.ContractResult;
import org.syrorio.sc.util.JsonUtil;

class CompositeDoipResult {
    private static final Logger LOGGER = LogManager.getLogger(CompositeDoipResult.class);
    Map<String, DoipMessage> successResultMap = new HashMap<>();
    Set<String> problemResult = new HashSet<>();
    int THRESHOLD;

    public CompositeDoipResult(int totalCount) {
        // Half of totalCount, rounded up: 5 gives 3, 4 gives 2, 0 gives 0.
        this.THRESHOLD = (int) Math.ceil(totalCount / 2.0);
    }

    public synchronized void addDoipResult(int count, DoipMessage doipMessage) {
        // The key is the decimal text of count, so a second reply with the same count replaces the
        // first.
        successResultMap.put(Integer.valueOf(count).toString(), doipMessage);
    }

    public Set<String> getProblemNodes() {
        return problemResult;
    }

    /**
     * The status is always Success. Keys come out in HashMap order, not in count order.
     */
    public ContractResult mergeFinalResult() {
        LOGGER.info("mergeFinalResult");
        JsonObject finalResult = new JsonObject();
        ContractResult finalContractResult =
                new ContractResult(ContractResult.Status.Success, finalResult);
        for (String count : successResultMap.keySet()) {
            DoipMessage singleResult = successResultMap.get(count);
            // A null reply stored under a count leaves that key out of the merged object.
            if (singleResult != null)
                finalResult.add(
                        count, JsonUtil.fromJson(JsonUtil.toJson(singleResult), JsonObject.class));
        }
        return finalContractResult;
    }
}
