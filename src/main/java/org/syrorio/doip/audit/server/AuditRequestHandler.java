/*
 * Server-side DOIP request handling that limits concurrency, checks signatures on signed requests,
 * routes requests aimed at the service's own id to a built-in audit handler, and logs each request
 * and response to an audit log pool. Requests enter through onRequest, and filterOrHandle then
 * picks the audit handler or the repository handler. Only responses to requests that carried a
 * signer credential are signed.
 */
package org.syrorio.doip.audit.server;

import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.ConfigurableAuditConfig;
import org.syrorio.doip.audit.writer.ServerContext;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.doip.endpoint.server.RequestHandlerImpl;

public class AuditRequestHandler extends RequestHandlerImpl {
    static Logger LOGGER = LogManager.getLogger(AuditRequestHandler.class);

    SM2Signer signer;
    DoipServiceInfo serviceInfo;
    DoipRequestHandler defaultAuditHandler;
    /**
     * At most ten requests are handled at once; any others block in acquire until a permit is
     * released.
     */
    Semaphore semaphore = new Semaphore(10);
    AuditLogPool pool;

    public AuditRequestHandler(DoipServiceInfo info, RepositoryHandler handler, SM2Signer signer, ConfigurableAuditConfig auditConfig) {
        super(handler);
        pool = new AuditLogPool(auditConfig.createLogWriterInstance());
        DefaultAuditHandler auditHandler = new DefaultAuditHandler(this, auditConfig, pool);
        // The repository handler is given to the audit handler as its injector only when it
        // implements that type.
        if (handler instanceof DefaultRepoHandlerInjector) {
            auditHandler.setInjector((DefaultRepoHandlerInjector) handler);
        }
        defaultAuditHandler = new RequestHandlerImpl(auditHandler);
        this.signer = signer;
        this.serviceInfo = info;
    }

    /**
     * Returns true only when the signer holds a key pair whose public key string equals the given
     * key; a missing signer or key pair gives false.
     */
    public boolean isOwner(String key) {
        if (signer == null || signer.getKeyPair() == null)
            return false;
        return signer.getKeyPair().getPublicKeyStr().equals(key);
    }

    @Override
    public DoipMessage onRequest(ChannelHandlerContext ctx, DoipMessage msg) {
        try {
            semaphore.acquire();
            DoipMessage ret;
            // Requests without a signer credential skip verification and get unsigned responses.
            if (msg.credential != null && msg.credential.getSigner() != null) {
                if (signer.verifyMessage(msg)) {
                    ret = filterOrHandle(ctx, msg);
                } else//验签失败
                {
                    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
                    DoipMessageFactory.DoipMessageBuilder resp = builder.createResponse(DoipResponseCode.UnAuth_Client, msg);
                    resp.setBody("verify failed".getBytes(StandardCharsets.UTF_8));
                    ret = resp.create();
                }
                // Both the normal response and the UnAuth_Client rejection are signed.
                signer.signMessage(ret);
            } else {
                ret = filterOrHandle(ctx, msg);
            }
            ServerContext context = new ServerContext(ctx, serviceInfo.id);
            pool.extract(context, msg, ret);
            return ret;
        } catch (InterruptedException e) {
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            DoipMessageFactory.DoipMessageBuilder resp = builder.createResponse(DoipResponseCode.UnAuth_Client, msg);
            resp.setBody("can't acquire lock!".getBytes(StandardCharsets.UTF_8));
            return resp.create();
        } finally {
            semaphore.release();
        }
    }

    private DoipMessage filterOrHandle(ChannelHandlerContext ctx, DoipMessage msg) {
        String id = msg.header.parameters.id;
        try {
            // Requests whose id equals this service's own id go to the audit handler; if it
            // throws, the same request is retried on the repository handler.
            if (serviceInfo.id.equals(id)) {
                return defaultAuditHandler.onRequest(ctx, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return super.onRequest(ctx, msg);
        }
        return super.onRequest(ctx, msg);
    }

    private boolean isCreate(DoipMessage msg) {
        try {
            return msg.header.parameters.operation.equals(BasicOperations.Create.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
