/*
 * Holds a replaceable AuditConfig delegate and forwards type and lookup queries to it. It hands
 * out one ConfigurableLogWriter, and each change of delegate points that writer at the new
 * delegate's writer. Code that captured the writer therefore follows later configuration changes.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;

import java.util.List;

public class ConfigurableAuditConfig extends AuditConfig {
    private AuditConfig auditConfig;
    ConfigurableLogWriter writer;


    public ConfigurableAuditConfig(AuditConfig config) {
        // Takes the delegate's repository so the wrapper reports the same one from the start.
        super(config.auditRepo);
        auditConfig = config;
        writer = new ConfigurableLogWriter();
    }

    /**
     * The outgoing delegate's pruner is cleared before the swap so it stops working on its old
     * settings.
     */
    public void changeAuditConfig(AuditConfig config) {
        if (auditConfig instanceof OriginalAuditConfig)
            ((OriginalAuditConfig) auditConfig).clearPruner();
        auditConfig = config;
        writer.setWriter(config.createLogWriterInstance());
    }

    @Override
    public LogWriter createLogWriterInstance() {
        // Returns the same shared writer each call and only refreshes its target, so no new writer
        // object escapes.
        writer.setWriter(auditConfig.createLogWriterInstance());
        return writer;
    }

    @Override
    public void setAuditRepo(AuditRepo auditRepo) {
        if (auditConfig != null) auditConfig.setAuditRepo(auditRepo);
        super.setAuditRepo(auditRepo);
        // Re-installing the same delegate rebuilds the shared writer so it picks up the new
        // repository; when the delegate stores original data, its pruner is cleared in the
        // process.
        changeAuditConfig(auditConfig);
    }

    @Override
    public AuditType getAuditType() {
        return auditConfig.getAuditType();
    }

    @Override
    public String toString() {
        assert !(auditConfig instanceof ConfigurableAuditConfig);
        // Serializes the delegate, not the wrapper, so the output shows the active policy's
        // fields.
        return new Gson().toJson(auditConfig);
    }

    /**
     * Returns null unless the delegate stores original data; isExist likewise answers false in
     * that case.
     */
    public List<AuditOriginalLog> getOriginalLogByHash(String requestHash, String responseHash) {
        if (auditConfig instanceof OriginalAuditConfig) {
            OriginalAuditConfig oac = (OriginalAuditConfig) auditConfig;
            return oac.getOriginalLogByHash(requestHash, responseHash);
        }
        return null;
    }

    public boolean isExist(String requestHash, String responseHash) {
        if (auditConfig instanceof OriginalAuditConfig) {
            OriginalAuditConfig oac = (OriginalAuditConfig) auditConfig;
            return oac.isExist(requestHash, responseHash);
        }
        return false;
    }
}
