/*
 * Server-side IRP request handling that answers requests about the audit repository itself, checks
 * signatures on other requests, and records each request and response in an audit log pool.
 * Resolution requests and opcode 212 get unsigned replies, while audit-repository queries and all
 * other opcodes get a signed one. Any exception becomes an unsigned error response, which is still
 * logged.
 */
package org.syrorio.doip.audit.server;

import io.netty.channel.ChannelHandlerContext;

import org.syrorio.doip.audit.AuditIrpMessageFactory;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.ServerContext;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpMessageSigner;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irpserver.IrpRequestHandlerImpl;
import org.syrorio.irp.irpserver.IrpServerInfo;

public class AuditIrpRequestHandler extends IrpRequestHandlerImpl {
    public IrpMessageSigner signer;
    AuditLogPool pool;
    String serviceDoid;
    AuditConfig auditConfig;

    public AuditIrpRequestHandler(IrpServerInfo info, IrpMessageSigner signer, AuditConfig auditConfig) {
        this.signer = signer;
        pool = new AuditLogPool(auditConfig.createLogWriterInstance());
        this.serviceDoid = info.serverId;
        this.auditConfig = auditConfig;
    }

    @Override
    public IrpMessage onRequest(ChannelHandlerContext ctx, IrpMessage msg) {
        IrpMessage ret;
        try {
            switch (msg.header.opCode) {
                case IrpMessageCode.OC_RESOLUTION:
                case IrpMessageCode.OC_RESOLUTION_DOID:
                case 212:
                    // Resolution replies go back unsigned, matching the client handler that skips
                    // verification for these same opcodes.
                    ret = hookResolveAuditIfNeeded(ctx, msg);
                    break;
                case IrpMessageCode.OC_AUDIT_REPO:
                    ret = hookAuditInfo(ctx, msg);
                    signer.signMessage(ret);
                    break;
                default:
                    ret = verifyAndHandle(ctx, msg);
                    signer.signMessage(ret);
                    break;
            }
        } catch (Exception e) {
            ret = IrpResponse.newErrorResponse(msg.header.opCode, IrpMessageCode.RC_ERROR, e.getMessage());
            e.printStackTrace();
        }
        // Logging comes after both the switch and the catch, so failed requests are audited with
        // their error response too.
        pool.extract(new ServerContext(ctx, serviceDoid), msg, ret);
        return ret;
    }

    private IrpMessage hookResolveAuditIfNeeded(ChannelHandlerContext ctx, IrpMessage msg) {
        // Opcode 212 never passes this test and always falls through to the normal handler; only a
        // resolution of exactly the configured audit DOID is answered locally.
        if (msg != null &&
                (msg.header.opCode == IrpMessageCode.OC_RESOLUTION || msg.header.opCode == IrpMessageCode.OC_RESOLUTION_DOID) &&
                msg.getDoid() != null &&
                msg.getDoid().equals(auditConfig.getAuditDoid())) {
            IrpMessage resp = AuditIrpMessageFactory.newAuditRepoResponse(auditConfig.getAuditDoid(), auditConfig.getAuditUrl());
            // The opcode is forced to the DOID-resolution code whichever of the two resolution
            // opcodes was asked.
            resp.header.opCode = IrpMessageCode.OC_RESOLUTION_DOID;
            return resp;
        }
        return super.onRequest(ctx, msg);
    }

    private IrpMessage verifyAndHandle(ChannelHandlerContext ctx, IrpMessage msg) {
        IrpMessage ret;
        if (signer.verifyMessage(msg)) {
            ret = super.onRequest(ctx, msg);
        } else {//验签失败
            ret = IrpResponse.newErrorResponse(msg.header.opCode, IrpMessageCode.RC_ERROR, "signature verify failed");
        }
        return ret;
    }

    private IrpMessage hookAuditInfo(ChannelHandlerContext ctx, IrpMessage request) {
        // Requests the factory does not recognise as audit-repository queries are handed to the
        // default handler instead.
        if (AuditIrpMessageFactory.isAuditRepoRequest(request))
            return AuditIrpMessageFactory.newAuditRepoResponse(auditConfig.getAuditDoid(), auditConfig.getAuditUrl());
        else return super.onRequest(ctx, request);
    }

}
