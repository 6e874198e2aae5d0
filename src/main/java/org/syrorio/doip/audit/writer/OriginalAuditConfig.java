/*
 * Audit configuration of type WithOriginal that also keeps full request and response bytes in a
 * database through OriginalAuditDB. The constructor reads connection settings and table names from
 * the originalDBConfig object in extraArgs. If clearInterval is present, it starts a timer task
 * that periodically removes rows older than that interval. Lookups by request and response hash go
 * to the log table, and the writer it creates shares the same database handle and table name.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.syrorio.doip.audit.OriginalAuditDB;

public class OriginalAuditConfig extends AuditConfig {
  OriginalAuditDB originalAuditDB;
  String auditLogTableName;
  String auditRuleTableName;
  /**
   * Null unless clearInterval was configured; marked transient so serializers skip it.
   */
  transient OldDataPruner pruner;

  public void clearPruner() {
    if (pruner != null)
      pruner.stop();
  }

  class OldDataPruner extends TimerTask {
    long interval;
    private Timer timer = new Timer();

    public OldDataPruner(long clearInterval) {
      interval = clearInterval;
    }

    public void start() {
      // The first run starts immediately, and later runs follow every interval milliseconds.
      timer.scheduleAtFixedRate(this, 0, interval);
    }

    @Override
    public void run() {
      // Passes now minus the interval as the cutoff on create_time. For example, an interval of
      // 86400000 removes rows created more than a day before the run.
      this.configurePurgeStrategyByTime(System.currentTimeMillis() - interval);
    }

    public boolean configurePurgeStrategyByTime(long timeStamp) {
      OriginalAuditConfig.this.configurePurgeStrategyByTime(timeStamp);
      return true;
    }

    public void stop() {
      cancel();
      timer.cancel();
    }
  }

  public OriginalAuditConfig(AuditRepo repo, JsonObject extraArgs) {
    super(repo);
    try {
      JsonObject auditLogConfig = extraArgs.get("originalDBConfig").getAsJsonObject();
      String driverClass = auditLogConfig.get("driverClass").getAsString();
      String url = auditLogConfig.get("url").getAsString();
      String user = auditLogConfig.get("user").getAsString();
      String password = auditLogConfig.get("password").getAsString();
      this.auditLogTableName = auditLogConfig.get("auditLogTableName").getAsString();
      this.auditRuleTableName = auditLogConfig.get("auditRuleTableName").getAsString();
      this.originalAuditDB = new OriginalAuditDB(driverClass, url, user, password);
      if (auditLogConfig.has("clearInterval")) {
        long clearInterval = auditLogConfig.get("clearInterval").getAsLong();
        pruner = new OldDataPruner(clearInterval);
        pruner.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public List<AuditOriginalLog> getOriginalLogByHash(String requestHash, String responseHash) {
    return originalAuditDB.retrieve(auditLogTableName, requestHash, responseHash);
  }

  public boolean isExist(String requestHash, String responseHash) {
    return originalAuditDB.isExist(auditLogTableName, requestHash, responseHash);
  }

  @Override
  public LogWriter createLogWriterInstance() {
    return new OriginalWriter(this, originalAuditDB, auditLogTableName);
  }

  @Override
  public AuditType getAuditType() {
    return AuditType.WithOriginal;
  }

  public boolean configurePurgeStrategyByTime(long timestamp) {
    int count = originalAuditDB.removeByTime(auditLogTableName, "create_time", timestamp);
    // Any non-negative count, including zero removed rows, counts as success.
    return count >= 0;
  }
}
