/*
 * Deprecated client bound to one DDO, which is resolved at construction. Each message is routed to
 * one or more BDO ids using the DDO's route info and sent through RouteJoinUtil with the DDO's
 * join info. sendMessage throttles and then adds the request to a queue. A daemon consumer thread
 * polls that queue, waking on notify or every 10 seconds, and passes each pack to a fixed pool of
 * 8 daemon threads running sendMessageInternal. close shuts the pool and interrupts the consumer
 * so its loop ends.
 */
package org.syrorio.doip.cluster.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.cluster.entity.DoipClusterRequestPack;
import org.syrorio.doip.cluster.flowcontrol.FlowControl;
import org.syrorio.doip.cluster.flowcontrol.core.RateThresholdFlowControl;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.cluster.util.RouteJoinUtil;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.irplib.exception.IrpConnectException;
import org.syrorio.sc.bean.JoinInfo;
import org.syrorio.sc.bean.RouteInfo;
import org.syrorio.sc.util.JsonUtil;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

@Deprecated
public class DoipClusterClient extends DoipClientImpl {
  private final DoipMessageSigner doipMessageSigner;
  protected final EndpointConfig routerConfig;
  private final Queue<DoipClusterRequestPack> sendMessageTaskQueue =
      new ConcurrentLinkedDeque<>();
  public final AuditIrpClient irsClient;

  // 客户端流量控制
  private final FlowControl flowControl;

  Logger Logger = LogManager.getLogger(DoipClusterClient.class);
  String curDOID;
  /**
   * Stays null until parseDOID succeeds. While it is null, sendMessage fails inside its try and
   * answers UnKnownError.
   */
  private DDOEntity ddoEntity;
  private final Thread consumer;
  ExecutorService sendMessagePool =
      Executors.newFixedThreadPool(
          8,
          r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
          });

  public DoipClusterClient(String ddoId, EndpointConfig routerConfig) {
    this.routerConfig = routerConfig;
    this.irsClient = new AuditIrpClient(routerConfig);
    // The consumer thread loops until close; as a daemon it does not keep the JVM alive.
    consumer = new Thread(this::consumeSendMessageTask);
    consumer.setDaemon(true);
    consumer.start();

    try {
      // A failed reconnect is only printed. DDO resolution below has its own retries.
      this.irsClient.reconnect();
    } catch (IrpConnectException e) {
      e.printStackTrace();
    }
    Logger.info("The repoIrpClient initialization has done");

    if (routerConfig.publicKey != null && routerConfig.privateKey != null)
      doipMessageSigner = new SM2Signer(SM2KeyPair.fromJson(new Gson().toJson(routerConfig)));
    else doipMessageSigner = new SM2Signer(SM2Util.generateSM2KeyPair());

    int threshold = 1000;
    if (routerConfig.extraConfig != null
        && routerConfig.extraConfig.has("rateThresholdFlowControl")) {
      threshold = routerConfig.extraConfig.get("rateThresholdFlowControl").getAsInt();
    }
    flowControl = new RateThresholdFlowControl(threshold);
    Logger.info("The DoipClusterClient has been initialized");
    parseDOID(ddoId);
  }

  public void parseDOID(String doid) {
    // Makes up to 5 attempts, and retry only advances after a failed attempt's sleep. The waits
    // come from retry plus retry times (10 shifted left by retry): 0, 21, 82, 243 and 644 ms. If
    // all attempts fail, the method returns without setting ddoEntity. An interrupt during a sleep
    // escapes as a RuntimeException, which the constructor also throws.
    for (int retry = 0; retry < 5; ) {
      try {
        JsonObject ddoInfo = DOResolutionUtil.getAndVerifyDDOInfo(irsClient, doid);
        // Unlike DoaClusterClient, no client is passed into the DDOEntity here.
        ddoEntity = new DDOEntity(ddoInfo, null);
        curDOID = doid;
        break;
      } catch (Exception e) {
        e.printStackTrace();
        try {
          Thread.sleep((retry + (retry * (10 << retry))));
          retry++;
        } catch (InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }
  }

  @Override
  public void sendMessage(DoipMessage doipMessage, DoipMessageCallback cb) {
    try {
      BasicOperations op = BasicOperations.getDoOp(doipMessage.header.parameters.operation);
      String[] targetDOIDs = route(JsonDoipMessage.fromDoipMessage(doipMessage));
      // 放进消息队列中等待发送消息
      JoinInfo joinInfo = ddoEntity.getDdoJoinInfo().get(op.getName());
      DoipClusterRequestPack pack =
          new DoipClusterRequestPack(
              doipMessage,
              joinInfo,
              targetDOIDs,
              msg -> {
                cb.onResult(msg);
                flowControl.maintainFlowControl();
              });
      produceSendMessageTask(pack);
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessageFactory.DoipMessageBuilder builder =
          new DoipMessageFactory.DoipMessageBuilder();
      builder.createResponse(DoipResponseCode.UnKnownError, doipMessage);
      cb.onResult(builder.create());
    }
  }

  public void sendMessageInternal(DoipClusterRequestPack pack) {
    try {
      // The DDO's script engine and appendixes are passed along with this client's signer and
      // public key, so sending and joining happen in RouteJoinUtil.
      RouteJoinUtil.bdoSendMsgAndJoin(
          this,
          pack.message,
          pack.joinInfo,
          pack.targetDOIDs,
          pack.cb,
          doipMessageSigner,
          ddoEntity.getEngineUtil(),
          routerConfig.publicKey,ddoEntity.getAppendixes());
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessageFactory.DoipMessageBuilder builder =
          new DoipMessageFactory.DoipMessageBuilder();
      builder.createResponse(DoipResponseCode.UnKnownError, pack.message);
      pack.cb.onResult(builder.create());
    }
  }

  static Logger LOGGER = LogManager.getLogger(DoipClusterClient.class);

  public String[] route(JsonDoipMessage jsonMessage) {
    try {
      BasicOperations operations = BasicOperations.getDoOp(jsonMessage.header.operation);
      // With no route info for the operation, the else branch picks one BDO at random.
      RouteInfo routeInfo = ddoEntity.getDdoRouteInfo().getOrDefault(operations.getName(), null);

      String[] BDRepoIDs = ddoEntity.getBDOList();
      if (routeInfo != null) {
        // A null useDefault means the route is scripted. The named function in the DDO's engine
        // receives the parsed message and the requester's public key, or JSON null, and must
        // return a String array.
        if (routeInfo.useDefault == null) {
          JsonElement requester =
              routerConfig.publicKey == null
                  ? JsonNull.INSTANCE
                  : new JsonPrimitive(routerConfig.publicKey);
          return ddoEntity
              .getEngineUtil()
              .invokeFunction(
                  routeInfo.funcName,
                  String[].class,
                  JsonUtil.parseObject(jsonMessage),
                  requester);
        }
        switch (routeInfo.useDefault) {
          case byRequester:
            {
              // The public key is read as hex. BigInteger.mod never returns a negative value, so
              // the loop after it never runs. For example, key "1f" is 31, and 31 mod 3 is 1,
              // giving BDRepoIDs[1]. An empty list makes mod throw, and the method then returns
              // null.
              int val =
                  new BigInteger(routerConfig.publicKey, 16)
                      .mod(new BigInteger("" + BDRepoIDs.length))
                      .intValue();
              for (; val < 0 && BDRepoIDs.length > 0; val += BDRepoIDs.length) {
              }
              return new String[] {BDRepoIDs[val]};
            }
          case byArgHash:
            {
              int val = JsonUtil.toJson(jsonMessage).hashCode();
              // Java's % keeps the sign of the hash, so the loop shifts a negative value into
              // range. For example, -7 % 3 is -1, which becomes 2. An empty list throws and ends
              // in null.
              val %= BDRepoIDs.length;
              for (; val < 0; val += BDRepoIDs.length) {
              }
              return new String[] {BDRepoIDs[val]};
            }
          case byJsonPropHash:
            {
              JsonElement jo =
                  RouteJoinUtil.tryLoadJsonProp(
                      JsonUtil.parseObject(jsonMessage).getAsJsonObject(), routeInfo.param);
              // The named property's JSON text is hashed and brought into range the same way as in
              // byArgHash.
              int val = jo.toString().hashCode() % BDRepoIDs.length;
              for (; val < 0; val += BDRepoIDs.length) {
              }
              return new String[] {BDRepoIDs[val]};
            }
          default:
            // Any other default strategy sends the message to every BDO.
            return BDRepoIDs;
        }
      } else {
        Logger.warn("Not RouteInfo in the function");
        return BDRepoIDs.length != 0
            ? new String[] {BDRepoIDs[(int) (Math.random() * BDRepoIDs.length)]}
            : BDRepoIDs;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only after an exception, so callers get null instead of ids.
    return null;
  }

  private void produceSendMessageTask(DoipClusterRequestPack pack) {
    // Uses the same throttle as DoaClusterClient, blocking the caller for up to about one second
    // before enqueueing anyway.
    for (int i = 0; i < 10 && !flowControl.enableRequestPass(); i++) {
      try {
        LOGGER.info("rate is too fast");
        Thread.sleep(100);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The pack is added before notify, and notify is called while holding the queue's monitor, as
    // wait/notify requires. A notify that lands between the consumer's empty poll and its wait is
    // missed, and the 10-second timed wait limits that delay.
    sendMessageTaskQueue.add(pack);
    synchronized (sendMessageTaskQueue) {
      sendMessageTaskQueue.notify();
    }
  }

  public void consumeSendMessageTask() {
    // Exits only once the pool reports shutdown. An interrupt just breaks the wait, and the
    // condition is then checked again.
    while (!sendMessagePool.isShutdown()) {
      try {
        DoipClusterRequestPack pack = sendMessageTaskQueue.poll();
        if (pack != null) {
          sendMessagePool.execute(() -> sendMessageInternal(pack));
        } else {
          synchronized (sendMessageTaskQueue) {
            sendMessageTaskQueue.wait(10000);
          }
        }
      } catch (InterruptedException ignored) {
      }
    }
  }

  @Override
  public void close(){
    // Stops this client's consumer thread and sender pool (packs already handed to the pool are
    // still sent). The cached clients of AuditDoipClientCacheUtil are shared with other users and
    // stay open.
    sendMessagePool.shutdown();
    // The pool is shut down before the interrupt, so the woken consumer sees isShutdown as true
    // and leaves its loop.
    consumer.interrupt();
  }


}
