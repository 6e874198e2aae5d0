/*
 * An IRP server that, after the base constructor runs, swaps its request callback for the auditing
 * handler built from the same server info, signer and audit config.
 */
package org.syrorio.doip.audit.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.irp.irplib.core.IrpMessageSigner;
import org.syrorio.irp.irpserver.IrpServerImpl;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.syrorio.irp.irpserver.NettyIrpListener;

public class AuditIrpServer extends IrpServerImpl {


    static Logger logger = LogManager.getLogger(NettyIrpListener.class);

    public AuditIrpServer(IrpServerInfo info, IrpMessageSigner signer, AuditConfig auditConfig) {
        super(info);
        requestCallback = new AuditIrpRequestHandler(info, signer, auditConfig);
    }
}
