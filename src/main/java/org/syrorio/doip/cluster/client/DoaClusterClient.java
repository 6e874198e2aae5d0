/*
 * Sends DOIP messages to digital objects that are resolved through an audit IRP client, and keeps
 * each resolved entity in a static map that every instance shares. Every sendMessage overload ends
 * in parseDORecursive. That method resolves or reuses the target's entity, and can wrap the
 * callback so that flow control is updated after each result. It then hands a SendMsgReqPack to a
 * shared daemon thread pool. sendMessageSync turns the callback into a CompletableFuture and waits
 * on it with a timeout, and failures reach the callback as UnKnownError responses instead of being
 * thrown.
 */
package org.syrorio.doip.cluster.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.cluster.entity.BDOEntity;
import org.syrorio.doip.cluster.entity.BDWType;
import org.syrorio.doip.cluster.entity.DDOEntity;
import org.syrorio.doip.cluster.entity.DOEntity;
import org.syrorio.doip.cluster.entity.SendMsgReqPack;
import org.syrorio.doip.cluster.flowcontrol.FlowControl;
import org.syrorio.doip.cluster.flowcontrol.core.RateThresholdFlowControl;
import org.syrorio.doip.cluster.util.DOResolutionUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipMessageSigner;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.exception.IrpClientException;
import org.zz.gmhelper.SM2KeyPair;

public class DoaClusterClient extends DoipClientImpl {
    public final DoipMessageSigner doipMessageSigner;
    public final EndpointConfig routerConfig;
    private final AuditIrpClient irsClient;
    /**
     * Keyed by DO id and static, so all clients in the JVM share it. Nothing here removes entries,
     * so a DDO entity keeps the client that first created it.
     */
    private static final Map<String, DOEntity> doCache = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LogManager.getLogger(DoaClusterClient.class);
    // 客户端流量控制
    private final FlowControl flowControl;

    /**
     * The LinkedBlockingQueue is unbounded, so ThreadPoolExecutor never grows past its 8 core
     * threads. Extra tasks wait in the queue, and the daemon threads do not keep the JVM alive.
     */
    public static ExecutorService taskPool =
            new ThreadPoolExecutor(8, 16, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

    public DoaClusterClient(EndpointConfig config) {
        this.routerConfig = config;
        this.irsClient = new AuditIrpClient(config);
        // A signer is built only when both keys are set. The whole config is serialized to JSON
        // and read back as an SM2KeyPair. Otherwise the signer stays null and signMessage does
        // nothing.
        if (routerConfig.publicKey != null && routerConfig.privateKey != null)
            doipMessageSigner = new SM2Signer(SM2KeyPair.fromJson(new Gson().toJson(routerConfig)));
        else
            doipMessageSigner = null;

        // The default rate threshold is 1000. The extraConfig key rateThresholdFlowControl
        // overrides it, and getAsInt throws if that value is not a number.
        int threshold = 1000;
        if (routerConfig.extraConfig != null && routerConfig.extraConfig.has("rateThresholdFlowControl")) {
            threshold = routerConfig.extraConfig.get("rateThresholdFlowControl").getAsInt();
        }
        flowControl = new RateThresholdFlowControl(threshold);
        LOGGER.info("The SmartClusterClient has been initialized:" + threshold);
    }

    @Override
    public void sendMessage(DoipMessage doipMessage, DoipMessageCallback cb) {
        // The inherited entry point always turns flow control on.
        sendMessage(doipMessage, cb, true);
    }

    public void sendMessage(DoipMessage doipMessage, DoipMessageCallback cb, boolean needFlowControl) {
        try {
            // The target DO is the id carried in the message's own header parameters.
            sendMessage(doipMessage.header.parameters.id, doipMessage, cb, needFlowControl);
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.UnKnownError, doipMessage);
            cb.onResult(builder.create());
        }
    }

    public void sendMessage(String targetDO, DoipMessage doipMessage, DoipMessageCallback cb, boolean needFlowControl) {
        try {
            parseDORecursive(targetDO, doipMessage, cb, needFlowControl);
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.UnKnownError, doipMessage);
            cb.onResult(builder.create());
        }
    }

    /**
     * 使用 Future Get 的方式提供同步的多跳实现
     * 需要为Client的发送指定超时时间
     */
    public DoipMessage sendMessageSync(DoipMessage doipMessage, long timeout, boolean needFlowControl) {
        CompletableFuture<DoipMessage> result = new CompletableFuture<>();
        // The future's complete method serves as the callback, so whichever result arrives first
        // is the one returned.
        sendMessage(doipMessage, result::complete, needFlowControl);
        DoipMessageFactory.DoipMessageBuilder builder;
        try {
            // A timeout, an interrupt or a failure returns a MoreThanOneErrors response with body
            // "timeout". The send itself is not cancelled and may still finish later with no one
            // waiting.
            return result.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.MoreThanOneErrors, doipMessage);
            builder.setBody("timeout".getBytes());
            return builder.create();
        }
    }

    public DoipMessage sendMessageSync(DoipMessage doipMessage, long timeout) {
        return sendMessageSync(doipMessage, timeout, true);
    }

    public void parseDORecursive(String doid, DoipMessage doipMessage, DoipMessageCallback cb, boolean needFlowControl) throws IrpClientException {
        // On a cache miss the DO is resolved through the IRS. Any type other than DDO is treated
        // as a BDO, and the conversion methods below put the new entity into the cache.
        DOEntity cachedDO = doCache.get(doid);
        if (cachedDO == null) {
            JsonObject doInfo = DOResolutionUtil.getDOInfo(this.irsClient, doid);
            BDWType doType = DOResolutionUtil.getDOType(doInfo);
            if (doType == BDWType.DDO) {
                DOResolutionUtil.verifyDDOInfo(doInfo);
                cachedDO = ddoInfo2DDOEntity(doid, doInfo);
            } else {// doType == BDWType.DO
                DOResolutionUtil.verifyBDOInfo(doInfo);
                cachedDO = bdoInfo2BDOEntity(doid, doInfo);
            }
        }

        DoipMessageCallback flowControlCallback = cb;
        // When flow control is on, maintainFlowControl runs after the caller's callback, once for
        // each result delivered.
        if (needFlowControl) {
            flowControlCallback = msg -> {
                cb.onResult(msg);
                flowControl.maintainFlowControl();
            };
        }

        SendMsgReqPack sendMsgReqPack = new SendMsgReqPack(this, cachedDO, doipMessage,
                flowControlCallback, needFlowControl);
        // executeTask may block this calling thread for up to about one second before the pack
        // reaches the pool.
        executeTask(sendMsgReqPack);
    }

    public DDOEntity ddoInfo2DDOEntity(String ddoID, JsonObject ddoInfo) {
        DOEntity ddoEntity = doCache.get(ddoID);
        if (ddoEntity != null)
            return (DDOEntity) ddoEntity;
        // Using putIfAbsent and then get makes concurrent resolvers of the same id share one
        // instance. A losing thread's new DDOEntity is thrown away.
        doCache.putIfAbsent(ddoID, new DDOEntity(ddoInfo, this));
        return (DDOEntity) doCache.get(ddoID);
    }

    public BDOEntity bdoInfo2BDOEntity(String bdoID, JsonObject bdoInfo) {
        DOEntity bdoEntity = doCache.get(bdoID);
        if (bdoEntity != null)
            return (BDOEntity) bdoEntity;
        // The resolved info must contain address and version. If either is missing, a
        // NullPointerException is reported to the callback as UnKnownError.
        String address = bdoInfo.get("address").getAsString();
        String version = bdoInfo.get("version").getAsString();
        doCache.putIfAbsent(bdoID, new BDOEntity(address, version));
        return (BDOEntity) doCache.get(bdoID);
    }

    private void executeTask(SendMsgReqPack pack) {
        // 是否需要流量控制
        if (pack.needFlowControl()) {
            // The flow-control check runs at most 10 times, sleeping 100 ms each time, so about
            // one second. After that the task is submitted whether or not the limiter let it pass,
            // and interrupts are only printed.
            for (int i = 0; i < 10 && !flowControl.enableRequestPass(); i++) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        taskPool.execute(pack);
    }


    public void signMessage(DoipMessage message) {
        if (doipMessageSigner != null)
            doipMessageSigner.signMessage(message);
    }

    public EndpointConfig getRouterConfig() {
        return routerConfig;
    }
}
