/*
 * A callback that gathers the replies of several cluster nodes to one request and hands a single
 * merged reply to the wrapped callback. onResult files each reply under its nodeID attribute, or
 * as a problem reply when it has none, and updates the cluster client's reconnect requests. It
 * drops repeated replies from the same node. Once joinCount replies are counted, executeJoinFunc
 * merges them, either through the JoinInfo (a named script function run by the Nashorn engine, or
 * a built-in add or multiply rule) or into a response that carries the success and problem replies
 * as attributes.
 */
package org.syrorio.doip.cluster.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.cluster.client.DoipClusterClient;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.util.JsonUtil;

import wrp.jdk.nashorn.api.scripting.NashornScriptEngineUtil;

public class ResultCollector implements DoipMessageCallback {
   static Logger LOGGER = LogManager.getLogger(ResultCollector.class);
   private final DoipMessage request;
   /**
    * The number of counted replies that triggers the merge.
    */
   int joinCount;
   /**
    * Counts problem replies and first replies per node; duplicate replies never reach it.
    */
   AtomicInteger count = new AtomicInteger(0);
   DoipMessageCallback originalCallback;
   Logger Logger = LogManager.getLogger(ResultCollector.class);

   /**
    * Keyed by nodeID, so there is at most one entry per node.
    */
   Map<String, DoipMessage> successResMap = new HashMap<>();
   /**
    * Replies that carry no nodeID attribute.
    */
   Set<DoipMessage> problemResult = new HashSet<>();
   /**
    * Nodes already heard from, checked to discard duplicate replies.
    */
   Set<String> nodeIDs = new HashSet<>();
   NashornScriptEngineUtil engineUtil;
   JoinInfo joinInfo;
   String[] targetServers;
   DoipClusterClient doipClusterClient;

   public ResultCollector(
        DoipClusterClient doipClusterClient,
        String[] targetServers,
        DoipMessage msg,
        DoipMessageCallback cb,
        int count,
        NashornScriptEngineUtil engineUtil,
        JoinInfo joinInfo) {
      this.request = msg;
      this.originalCallback = cb;
      this.joinCount = count;
      this.engineUtil = engineUtil;
      this.joinInfo = joinInfo;
      this.targetServers = targetServers;
      this.doipClusterClient = doipClusterClient;
   }

   // Replies arrive on different network threads: the sets, the count and the join are kept under
   // this object's lock. A duplicate reply of a node is not counted.
   @Override
   public synchronized void onResult(DoipMessage msg) {
      logDoipMsgInfo(msg);
      String nodeID = getNodeID(msg);
      if (nodeID == null) {
         problemResult.add(msg);
      } else {
         if(nodeIDs.contains(nodeID)){
            LOGGER.info("Receive Duplicated Msg");
            return;
         }else {
            nodeIDs.add(nodeID);
            addDoipResult(nodeID, msg);
         }
      }
      // Problem replies are counted as well, so the merge can run with fewer than joinCount node
      // replies in successResMap.
      int curCount = count.incrementAndGet();
      if (curCount <= joinCount) {
         // Only the reply that makes the count equal joinCount triggers the merge, so the wrapped
         // callback is called once. For example, with joinCount 3 the third counted reply merges,
         // and a fourth is stored but never forwarded.
         if (curCount == joinCount) {
               // The last reply is passed as the message the built responses answer;
               // handleJoinInfo answers the stored request instead.
               DoipMessage finalResult = executeJoinFunc(msg);
               originalCallback.onResult(finalResult);
         }
      }
   }

   public DoipMessageCallback getOriginalCallback() {
      return originalCallback;
   }

   /**
    * A reply with a nodeID withdraws the reconnect request for the target servers, and a reply
    * without one registers it. Errors are printed and swallowed so onResult still files the reply.
    */
   public void logDoipMsgInfo(DoipMessage msg) {
      try {
         String nodeID = getNodeID(msg);
         if (nodeID != null) {
            popReconnectRequest();
         } else {
            Logger.error(
                  "收到错误的节点回复 : Something wrong happens in"
                        + new Gson().toJson(targetServers)
                        + " msg:"
                        + new Gson().toJson(msg.header.parameters));
            pushReconnectRequest();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void popReconnectRequest() {
      doipClusterClient.popReconnectRequest(targetServers);
   }

   private void pushReconnectRequest() {
      doipClusterClient.pushReconnectRequest(targetServers);
   }


   public synchronized void addDoipResult(String nodeID, DoipMessage msg) {
      successResMap.put(nodeID, msg);
   }

   /**
    * Returns null when the message, its header, parameters, attributes or the nodeID entry is
    * missing.
    */
   public String getNodeID(DoipMessage msg) {
      String nodeID = null;
      if (msg != null
            && msg.header != null
            && msg.header.parameters != null
            && msg.header.parameters.attributes != null
            && msg.header.parameters.attributes.get("nodeID") != null) {
         nodeID = msg.header.parameters.attributes.get("nodeID").getAsString();
      }
      return nodeID;
   }

   public DoipMessage executeJoinFunc(DoipMessage request) {
      /*if joinfun means consensus, then problem result count should be less than 1*/

      if (joinInfo != null && this.problemResult.size() == 0) {
         //代表是聚类
         //add multiply
         return handleJoinInfo(joinInfo);
      }

      // With exactly one reply in total, that reply is returned as it is. Success replies are
      // copied into problemResult just to get the single element, so afterwards problemResult also
      // holds them.
      if (successResMap.size() + problemResult.size() == 1) {
         /*
          为了保持原有doip消息的head，作特殊处理
         */
         problemResult.addAll(successResMap.values());
         Iterator iterator = problemResult.iterator();
         if(iterator.hasNext()){
            return (DoipMessage) iterator.next();
         }
      }

      DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
      // TODO 建构一个状态码：部分success
      if (problemResult.size() > 0) {
         builder.createResponse(DoipResponseCode.UnKnownError, request);
      } else {
         builder.createResponse(DoipResponseCode.Success, request);
      }
      JsonObject successResponses = new JsonObject();
      // Success replies become a JSON object keyed by nodeID, and problem replies become a JSON
      // array, since they have no key.
      for (String key : successResMap.keySet()) {
         successResponses.add(
                  key,
                  JsonUtil.parseObject(
                        JsonDoipMessage.fromDoipMessage(successResMap.get(key))));
      }

      JsonArray problemResponses = new JsonArray();
      for (DoipMessage msg : problemResult) {
         problemResponses.add(JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(msg)));
      }

      builder.addAttributes("successResponses", successResponses);
      builder.addAttributes("problemResponses", problemResponses);
      return builder.create();
   }

   /**
    * With no useDefault, the script function named by joinFuncName gets the object of nodeID to
    * reply and the array of problem replies. Its JSON return value is read as a JsonDoipMessage
    * and turned into the response to the stored request.
    */
   private DoipMessage handleJoinInfo(JoinInfo joinInfo) {
      try {
         if (joinInfo.useDefault == null) {
            if (joinInfo.joinFuncName != null) {
               JsonObject jo = new JsonObject();
               for (String key : successResMap.keySet()) {
                  jo.add(
                        key,
                        JsonUtil.parseObject(
                              JsonDoipMessage.fromDoipMessage(successResMap.get(key))));
               }
               JsonArray array = new JsonArray();
               for (DoipMessage resp : problemResult) {
                  array.add(JsonUtil.parseObject(JsonDoipMessage.fromDoipMessage(resp)));
               }
               JsonElement returnVal =
                     engineUtil.invokeFunction(
                           joinInfo.joinFuncName, JsonElement.class, jo, array);
               JsonDoipMessage result =
                     JsonUtil.fromJson(returnVal, JsonDoipMessage.class);
               return result.toResponseDoipMessage(request);
            } else throw new IllegalArgumentException("missing joinFuncName");

         } else {
            DoipMessage returnedMsg = null;
            switch (joinInfo.useDefault) {
               // Each body must be numeric text. The last reply iterated is returned with its body
               // replaced by the sum: bodies 2 and 3.5 give 5.5.
               case add:
                  double val = 0;
                  for (DoipMessage msg : successResMap.values()) {
                     val = val + Double.valueOf(msg.body.getDataAsJsonString());
                     returnedMsg = msg;
                  }
                  // With no success replies returnedMsg is still null here, so this throws and the
                  // catch answers Declined.
                  returnedMsg.body.encodedData = (val + "").getBytes();
                  return returnedMsg;
               case multiply:
                  val = 1;
                  for (DoipMessage msg : successResMap.values()) {
                     // Bodies 2 and 3 give 6.0; with no success replies nothing is set and null is
                     // returned.
                     val = val * Double.valueOf(msg.body.getDataAsJsonString());
                     returnedMsg = msg;
                  }
                  if (returnedMsg != null) {
                     returnedMsg.body.encodedData = (val + "").getBytes();
                  }
                  break;
               default:
                  throw new IllegalArgumentException("missing default merge rule");
            }
            return returnedMsg;
         }
      } catch (Exception e) {
         // Any failure, including one in the script function, becomes a Declined response whose
         // body is the stack trace text.
         DoipMessageFactory.DoipMessageBuilder builder =
               new DoipMessageFactory.DoipMessageBuilder();
         builder.createResponse(DoipResponseCode.Declined, request);
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         e.printStackTrace(new PrintStream(bo));
         builder.setBody(bo.toByteArray());
         e.printStackTrace();
         return builder.create();
      }
   }
}
