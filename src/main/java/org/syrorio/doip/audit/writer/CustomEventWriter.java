/*
 * Sends audit records and custom event definitions to an audit service over a DOIP client, and
 * builds per-exchange audit records from IRP or DOIP request/response pairs. The constructor
 * connects once if the config has an audit URL. Every send path then calls ensureConnected, which
 * reconnects to that URL if the link is down, before handing the client a message built by
 * AutoAuditDO. writeEvent and writeDoEvent set the record's eventType and delegate to write, which
 * logs the record as JSON and posts it to the configured audit DOID. Failures on any send are
 * printed and swallowed, so callers get no error signal.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.exception.DoipConnectException;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;

public class CustomEventWriter extends LogWriter {
  /**
   * One client per writer instance, used by every send method in this class.
   */
  DoipClientImpl doipClient = new DoipClientImpl();
  AuditConfig auditConfg;
  static final Logger LOGGER = LogManager.getLogger(HashWriter.class);

  public CustomEventWriter(AuditConfig config) {
    this.auditConfg = config;
    if (config.getAuditUrl() != null)
      doipClient.connect(ClientConfig.fromUrl(config.getAuditUrl()));
  }

  public void createCustomizedEvent(
      String type, JsonObject schema, DoipMessageCallback resultCallback) {
    try {
      // A failed reconnect surfaces as a RuntimeException and is caught below, so the event
      // definition is dropped rather than retried.
      ensureConnected();
      doipClient.sendRawMessage(
          AutoAuditDO.createCustomizeEvent(type, schema), resultCallback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void updateCustomizedEvent(
      String type, JsonObject schema, DoipMessageCallback resultCallback) {
    try {
      ensureConnected();
      doipClient.sendRawMessage(
          AutoAuditDO.createUpdateEvent(type, schema), resultCallback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void writeEvent(AuditEventLog log) {
    // Overwrites any eventType the caller set; the rest of the record goes to write unchanged.
    log.eventType = "event";
    write(log);
  }

  public void writeDoEvent(AuditDOEventLog log) {
    log.eventType = "do_event";
    write(log);
  }

  @Override
  public void write(AuditLog log) {
    try {
      // The record is logged before the connection check, so it reaches the log even when sending
      // fails.
      LOGGER.info(new Gson().toJson(log));
      ensureConnected();
      // Replies are discarded through the shared no-op callback from LogWriter.
      doipClient.sendRawMessage(
          AutoAuditDO.updateMsg(auditConfg.getAuditDoid(), log.asJson()),
          emptyCallback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the checked DoipConnectException in a RuntimeException so each caller's Throwable catch
   * handles it the same way.
   */
  private void ensureConnected() {
    if (!doipClient.isConnected()) {
      try {
        doipClient.reconnect(auditConfg.getAuditUrl());
      } catch (DoipConnectException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public AuditLog extract(EndpointContext ctx, IrpMessage request, IrpMessage response) {
    try {
      AuditProtocalLog log = new AuditProtocalLog();
      log.time = System.currentTimeMillis();
      log.doid = new AuditProtocalLog.DoidInfo();
      // Splits the request DOID into prefix, repo and data id; LogWriter.extractDOID gives worked
      // examples.
      extractDOID(log.doid, request.getDoid());
      log.eventType = "irp";
      log.op = IrpMessageCode.toOpStr(request.header.opCode);
      log.status_code = IrpMessageCode.getResponseCodeInfo(response.header.responseCode);
      // Each hash is the Arrays.hashCode of the message's encoded bytes, kept as a decimal string.
      log.request_hash = calculateHash(request);
      log.response_hash = calculateHash(response);
      log.setClientPubkey(getSigner(request));
      log.setClientIP(ctx.getClientIP());
      log.setClientDoId(ctx.getClientDoId());
      log.setServerPubkey(getSigner(response));
      log.setServerIP(ctx.getServerIP());
      log.setServerDoId(ctx.getServerDoId());
      return log;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response) {
    try {
      AuditProtocalLog log = new AuditProtocalLog();
      log.time = System.currentTimeMillis();
      log.doid = new AuditProtocalLog.DoidInfo();
      extractDOID(log.doid, request.header.parameters.id);
      log.eventType = "doip";
      log.op = request.header.parameters.operation;
      log.status_code = response.header.parameters.response.getName();
      log.request_hash = calculateHash(request);
      log.response_hash = calculateHash(response);
      log.setClientPubkey(getSigner(request));
      log.setClientIP(ctx.getClientIP());
      log.setClientDoId(ctx.getClientDoId());
      log.setServerPubkey(getSigner(response));
      log.setServerIP(ctx.getServerIP());
      log.setServerDoId(ctx.getServerDoId());
      return log;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Lets callers send an arbitrary DOIP message over the same audit connection, with the same
   * reconnect step and the same error swallowing.
   */
  public void sendRawMessage(DoipMessage msg, DoipMessageCallback doipMessageCallback) {
    try {
      ensureConnected();
      doipClient.sendRawMessage(msg,doipMessageCallback);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
