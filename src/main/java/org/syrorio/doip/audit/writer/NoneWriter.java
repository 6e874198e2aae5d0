/*
 * Writer for disabled auditing: extract returns null for both protocols and write ignores its
 * argument, so no record is built, logged or sent.
 */
package org.syrorio.doip.audit.writer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

public class NoneWriter extends LogWriter {

    @Override
    public void write(AuditLog log) {
        // do nothing
    }

    @Override
    public AuditLog extract(EndpointContext ctx, IrpMessage req, IrpMessage resp) {
        return null;
    }

    @Override
    public AuditLog extract(EndpointContext ctx, DoipMessage req, DoipMessage resp) {
        return null;
    }
}
