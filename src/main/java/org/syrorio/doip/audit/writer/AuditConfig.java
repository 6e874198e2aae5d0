/*
 * Base for audit policies, each tied to the AuditRepo that names where audit records go. The
 * static factories map an AuditType to a concrete subclass, and each subclass supplies its own
 * LogWriter and reports its type. storeAuditRule separately saves a rule through a database
 * described in the config JSON.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditRule;
import org.syrorio.doip.audit.AuditRuleDB;

public abstract class AuditConfig {
    static Logger LOGGER = LogManager.getLogger(AuditConfig.class);
    AuditRepo auditRepo;

    public AuditConfig(AuditRepo repo) {
        auditRepo = repo;
    }

    public abstract LogWriter createLogWriterInstance();

    /**
     * Returns null instead of failing when no repository was given; getAuditDoid follows the same
     * rule.
     */
    public String getAuditUrl() {
        if (auditRepo != null) return auditRepo.auditUrl;
        return null;
    }


    public String getAuditDoid() {
        if (auditRepo != null) return auditRepo.auditDoid;
        return null;
    }

    public AuditRepo getAuditRepo() {
        return auditRepo;
    }

    public void setAuditRepo(AuditRepo auditRepo) {
        this.auditRepo = auditRepo;
    }

    public static AuditConfig newInstance(AuditRepo repo, AuditType type, JsonObject config) {
        return newInstanceInternal(repo, type, config);
    }

    /**
     * Wraps the chosen policy so it can be swapped later without replacing the object callers
     * already hold.
     */
    public static ConfigurableAuditConfig newConfigurableInstance(AuditRepo repo, AuditType type, JsonObject config) {
        return new ConfigurableAuditConfig(newInstanceInternal(repo, type, config));
    }

    private static AuditConfig newInstanceInternal(AuditRepo repo, AuditType type, JsonObject config) {
        // A null type falls back to no auditing, the same as None.
        if (type == null) return new NoneAuditConfig(repo);
        switch (type) {
            case OnlyHash:
                return new HashAuditConfig(repo);
            case WithOriginal:
                return new OriginalAuditConfig(repo, config);
            case None:
            default:
                return new NoneAuditConfig(repo);
        }
    }

    public abstract AuditType getAuditType();

    /**
     * Expects config.originalDBConfig to hold driverClass, url, user, password and tableName. Any
     * missing key or database error is caught and yields false, as does an insert that reports
     * zero or fewer affected rows.
     */
    public static boolean storeAuditRule(JsonObject config, String repoId, AuditRule auditRule) {
        try {
            JsonObject auditRuleConfig = config.get("originalDBConfig").getAsJsonObject();
            String driverClass = auditRuleConfig.get("driverClass").getAsString();
            String url = auditRuleConfig.get("url").getAsString();
            String user = auditRuleConfig.get("user").getAsString();
            String password = auditRuleConfig.get("password").getAsString();
            String tableName = auditRuleConfig.get("tableName").getAsString();
            AuditRuleDB auditRuleDB = new AuditRuleDB(driverClass, url, user, password);
            int count = auditRuleDB.add(tableName, repoId, auditRule);
            if (count <= 0) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
