/*
 * Runs audit logging off the caller's thread. Each extract call queues a task that asks the
 * LogWriter to build an AuditLog from a request and response and then writes it. The call returns
 * at once, and separate pool tasks may run in any order.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

public class AuditLogPool {
  /**
   * Static, so every AuditLogPool shares these 8 threads. They are daemon threads, so queued audit
   * tasks do not keep the JVM alive at shutdown.
   */
  public static ExecutorService executorService =
      Executors.newFixedThreadPool(
          8,
          new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r);
              t.setDaemon(true);
              return t;
            }
          });
  static Logger LOGGER = LogManager.getLogger(AuditLogPool.class);
  private LogWriter logWriter = new NoneWriter();

  private static String getProp(JsonObject jo, String field, String defaultValue) {
    if (jo != null && field != null && jo.has(field))
      return jo.get(field).getAsString();
    else return defaultValue;
  }

  public AuditLogPool(LogWriter writer) {
    // A null writer leaves the default NoneWriter in place, so extract never has to check for
    // null.
    if (writer != null) logWriter = writer;
  }

  /**
   * The IRP overload follows the same flow as the DOIP one below; the context and both messages
   * are captured by the task, so they are read later on a pool thread.
   */
  public void extract(final EndpointContext ctx, final IrpMessage request, final IrpMessage response) {
    executorService.execute(
        new Runnable() {
          @Override
          public void run() {
            AuditLog log = logWriter.extract(ctx, request, response);
            logWriter.write(log);
          }
        });
  }

  public void extract(
      final EndpointContext ctx, final DoipMessage request, final DoipMessage response) {
    executorService.execute(
        new Runnable() {
          @Override
          public void run() {
            AuditLog log = logWriter.extract(ctx, request, response);
            logWriter.write(log);
          }
        });
  }
}
