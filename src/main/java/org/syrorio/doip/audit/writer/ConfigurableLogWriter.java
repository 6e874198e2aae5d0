/*
 * Forwards every extract and write to a LogWriter that can be replaced at any time. setWriter must
 * be called before use, because a null target makes these calls fail.
 */
package org.syrorio.doip.audit.writer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

public class ConfigurableLogWriter extends LogWriter {

    LogWriter writer;

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(AuditLog log) {
        writer.write(log);
    }

    @Override
    public AuditLog extract(EndpointContext context, IrpMessage req, IrpMessage resp) {
        return writer.extract(context, req, resp);
    }

    @Override
    public AuditLog extract(EndpointContext ctx, DoipMessage req, DoipMessage resp) {
        return writer.extract(ctx, req, resp);
    }
}
