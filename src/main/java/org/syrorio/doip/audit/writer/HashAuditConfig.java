/*
 * Audit configuration of type OnlyHash, whose writer is a HashWriter bound to this config's audit
 * URL and DOID.
 */
package org.syrorio.doip.audit.writer;

public class HashAuditConfig extends AuditConfig {
    public HashAuditConfig(AuditRepo repo) {
        super(repo);
    }

    @Override
    public LogWriter createLogWriterInstance() {
        return new HashWriter(this);
    }

    @Override
    public AuditType getAuditType() {
        return AuditType.OnlyHash;
    }
}
