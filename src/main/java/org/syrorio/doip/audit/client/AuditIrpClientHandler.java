/*
 * Signs outgoing IRP requests, checks the signature on their responses, and records each request
 * and response in an audit log pool before passing the response on. Resolution requests and opcode
 * 212 skip both signing and verification, so the same opcode switch appears on the send path and
 * the receive path and the two must be kept in step. A response that fails verification is
 * replaced by an error response, and that replacement is what gets audited and delivered.
 */
package org.syrorio.doip.audit.client;

import io.netty.channel.ChannelHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.ClientContext;
import org.syrorio.doip.audit.writer.NoneWriter;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.irpclient.IrpMessageCallback;
import org.syrorio.irp.irpclient.NettyIrpClientHandler;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;
import org.syrorio.irp.irplib.core.IrpResponse;

@ChannelHandler.Sharable
public class AuditIrpClientHandler extends NettyIrpClientHandler {
    static Logger LOGGER = LogManager.getLogger(AuditIrpClientHandler.class);
    AuditLogPool pool;
    DoIdWrapper serverDoId;
    DoIdWrapper clientDoId;
    private final SM2Signer signer;

    public AuditIrpClientHandler(DoIdWrapper clientDoIdWrapper, DoIdWrapper serverDoIdWrapper, SM2Signer signer, AuditConfig auditConfig) {
        // Without an audit config the pool gets a NoneWriter and both identifier fields stay null,
        // and those nulls are what reach each ClientContext.
        if (auditConfig != null) {
            pool = new AuditLogPool(auditConfig.createLogWriterInstance());
            this.clientDoId = clientDoIdWrapper;
            this.serverDoId = serverDoIdWrapper;
        } else {
            pool = new AuditLogPool(new NoneWriter());
        }
        this.signer = signer;
    }

    @Override
    public void sendMessage(IrpMessage request, IrpMessageCallback callback) {
        // opcodes 1, 11 and 212 are sent and received unsigned
        switch (request.header.opCode) {
            case IrpMessageCode.OC_RESOLUTION:
            case IrpMessageCode.OC_RESOLUTION_DOID:
            case 212:
                break;
            default:
                signer.signMessage(request);
        }
        super.sendMessage(request, new IrpMessageCallback() {
            @Override
            public void onResult(IrpMessage msg) {
                // Starting at true lets the unsigned opcodes through without a check.
                boolean verify = true;
                switch (request.header.opCode) {
                    case IrpMessageCode.OC_RESOLUTION:
                    case IrpMessageCode.OC_RESOLUTION_DOID:
                    case 212:
                        break;
                    default:
                        verify = signer.verifyMessage(msg);
                }
                if (!verify) {
                    // The error response keeps the original opcode and response code, so the
                    // caller can still match it to its request.
                    msg = IrpResponse.newErrorResponse(msg.header.opCode, msg.header.responseCode, "signature verify failed");
                }
                ClientContext ctx = new ClientContext(clientDoId, serverDoId, channel);
                pool.extract(ctx, request, msg);
                // The caller's callback is invoked with no null check, so one must be supplied.
                callback.onResult(msg);
            }
        });
    }
}
