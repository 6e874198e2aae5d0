/*
 * Gathers the replies to a request sent to totalCount cluster nodes and, once the last reply
 * arrives, merges them into one reply for the wrapped callback. Each onResult call numbers its
 * reply through the shared atomic counter and stores it in the composite result. Only the call
 * whose number equals totalCount merges the replies, applies the optional join rule and answers
 * the wrapped callback. A failure during that last step becomes an error reply, while a failure on
 * an earlier reply is only logged.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.ContractResult;
import org.syrorio.sc.bean.JoinInfo;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class ResultMergerUtil implements DoipMessageCallback {
  static Logger Logger = LogManager.getLogger(ResultMergerUtil.class);
  int THRESHOLD;
  DoipMessageCallback originalCallback;
  CompositeDoipResult compositeDoipResult;
  /**
   * Shared by concurrent callbacks; incrementAndGet gives each reply a distinct number starting at
   * 1, so only one call sees the number equal to totalCount.
   */
  AtomicInteger order;
  int totalCount;
  JoinInfo joinInfo;
  NashornScriptEngineUtil engineUtil;

  public ResultMergerUtil(
      DoipMessageCallback originalCb, int totalCount, JoinInfo joinInfo,
      NashornScriptEngineUtil nashornScriptEngineUtil) {
    this.originalCallback = originalCb;
    this.totalCount = totalCount;
    this.compositeDoipResult = new CompositeDoipResult(totalCount);
    this.order = new AtomicInteger(0);
    this.joinInfo = joinInfo;
    this.engineUtil = nashornScriptEngineUtil;
  }

  public String getInfo() {
    // Reads the counter before onResult increments it, so the first reply is logged with 0.
    return "  收到第 " + order.get() + " 个节点回复 : ";
  }

  @Override
  public void onResult(DoipMessage doipMessage) {
    // Stays 0 if logging throws before the increment, which keeps the catch block from answering
    // in that case.
    int curCount = 0;
    try {
      Logger.info(getInfo() + doipMessage);
      curCount = order.incrementAndGet();
      compositeDoipResult.addDoipResult(curCount, doipMessage);
      if (curCount == totalCount) {
        ContractResult finalResult = this.compositeDoipResult.mergeFinalResult();
        if (joinInfo != null) {
          handleJoinInfo(finalResult, joinInfo);
        }

        // The merged JSON is sent as UTF-8 text; for example, an add join over {"n1":2,"n2":3}
        // sends 5.0.
        DoipMessage doipMsgResult = new DoipMessage("", "");
        doipMsgResult.body.encodedData = finalResult.result.toString().getBytes(StandardCharsets.UTF_8);
        originalCallback.onResult(doipMsgResult);
        // Problem nodes are logged only after the caller already has its answer.
        Set<String> problemResults = this.compositeDoipResult.getProblemNodes();
        for (String problemResult : problemResults) {
          Logger.warn(problemResult);
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.info("本次执行最终结果为有异常");
      if (curCount == totalCount) {
        // the merge or the join of the last reply failed: the caller gets an error reply
        DoipMessage doipMsgError = new DoipMessage("", "");
        doipMsgError.header.parameters.response = DoipResponseCode.UnKnownError;
        // The error body carries the stack trace text of the failure.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(bo));
        doipMsgError.body.encodedData = bo.toByteArray();
        originalCallback.onResult(doipMsgError);
      }
    }
  }

  private void handleJoinInfo(ContractResult finalResult, JoinInfo joinInfo) {
    // Sits outside the try, so a merged result that is not a JSON object throws straight to
    // onResult.
    JsonObject jo = finalResult.result.getAsJsonObject();
    try {
      if (joinInfo == null)
        return;
      // A default operation takes precedence over joinFuncName, and a value matched by neither
      // case leaves the merged result as it is.
      if (joinInfo.useDefault != null) {
        switch (joinInfo.useDefault) {
          case add: {
            // Sums every value of the merged object, so {"a":2,"b":3} gives 5.0, an empty object
            // gives 0.0, and a non-numeric value throws.
            double val = 0;
            for (String key : jo.keySet()) {
              val += jo.get(key).getAsDouble();
            }
            finalResult.result = new JsonPrimitive(val);
            break;
          }
          case multiply: {
            // Walks the values the same way as add, so {"a":2,"b":3} gives 6.0 and an empty object
            // gives 1.0.
            double val = 1;
            for (String key : jo.keySet()) {
              val *= jo.get(key).getAsDouble();
            }
            finalResult.result = new JsonPrimitive(val);
            break;
          }
        }
        return;
      }

      if (joinInfo.joinFuncName != null) {
        // Calls a script function already defined in the engine, passing the merged object and
        // taking its return value as the new result.
        finalResult.result = engineUtil.invokeFunction(joinInfo.joinFuncName, JsonElement.class, jo);
      }

    } catch (Exception e) {
      // a failed join is not passed off as the joined result: onResult answers an error
      throw new IllegalStateException("join failed", e);
    }
  }
}
