/*
 * Audit configuration of type None, whose writer is a NoneWriter that records and sends nothing.
 */
package org.syrorio.doip.audit.writer;

public class NoneAuditConfig extends AuditConfig {

    public NoneAuditConfig(AuditRepo repo) {
        super(repo);
    }

    @Override
    public LogWriter createLogWriterInstance() {
        return new NoneWriter();
    }

    @Override
    public AuditType getAuditType() {
        return AuditType.None;
    }
}
