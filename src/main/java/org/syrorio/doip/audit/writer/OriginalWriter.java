/*
 * Audit writer that posts each entry to an audit DOID over a DOIP client and also stores the full
 * encoded request and response in a database table. extract builds an AuditOriginalLog that
 * carries the raw message bytes next to the hashes of those same bytes. write first sends the
 * entry through writeHash, then inserts the hashes, the bytes and the entry's JSON into the table.
 * The client connects in the constructor when an audit URL is set, and writeHash reconnects it if
 * needed. Sending and storing fail independently: each error is printed and swallowed, so one step
 * can succeed while the other fails.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.OriginalAuditDB;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;

public class OriginalWriter extends LogWriter {
  Logger logger = LogManager.getLogger(OriginalWriter.class);
  DoipClientImpl doipClient = new DoipClientImpl();
  String doId;
  String tableName;
  OriginalAuditDB originalAuditDB;
  private static NaiveEnvelopeToDoMessage converter = new NaiveEnvelopeToDoMessage();
  AuditConfig auditConfg;

  public OriginalWriter(AuditConfig config, OriginalAuditDB originalAuditDB, String tableName) {
    this.auditConfg = config;
    this.tableName = tableName;
    this.originalAuditDB = originalAuditDB;
    if (config.getAuditUrl() != null)
      doipClient.connect(ClientConfig.fromUrl(config.getAuditUrl()));
  }

  @Override
  public void write(AuditLog log) {

    // Runs before the cast, so an entry of another AuditLog type is still sent even though the
    // cast below then throws.
    writeHash(log); // submit hash to audit DO_Server
    try {
      // Expects entries built by this class's extract; any other type throws ClassCastException,
      // which is caught below, so nothing is stored.
      AuditOriginalLog auditOriginalLog = (AuditOriginalLog) log;
      // The whole entry is serialized by Gson and stored next to the raw bytes.
      String protocalMsg = new Gson().toJson(log);
      // save log to audit DB.
      final int addCount = originalAuditDB.add(tableName, auditOriginalLog.request_hash,
          auditOriginalLog.req_msg, auditOriginalLog.response_hash, auditOriginalLog.resp_msg,
          protocalMsg);
      // A non-positive count from add is treated as a failed insert and is only logged.
      if (addCount <= 0) {
        logger.info("Failed to add log.");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void writeHash(AuditLog log) {
    try {
      if (!doipClient.isConnected())
        doipClient.reconnect(auditConfg.getAuditUrl());
      doipClient.sendRawMessage(
          AutoAuditDO.updateMsg(auditConfg.getAuditDoid(), log.asJson()),
          emptyCallback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public AuditLog extract(EndpointContext ctx, IrpMessage req, IrpMessage resp) {

    try {
      AuditOriginalLog log = new AuditOriginalLog();
      log.time = System.currentTimeMillis();
      log.doid = new AuditProtocalLog.DoidInfo();
      extractDOID(log.doid, req.getDoid());
      log.eventType = "irp";
      log.op = IrpMessageCode.toOpStr(req.header.opCode);
      log.status_code = IrpMessageCode.getResponseCodeInfo(resp.header.responseCode);
      // Each message is encoded once, and those bytes are used for both storage and hashing, so
      // the stored bytes and their hashes match.
      log.req_msg = toByteArray(req);
      log.resp_msg = toByteArray(resp);
      log.request_hash = calculateHash(log.req_msg);
      log.response_hash = calculateHash(log.resp_msg);
      log.setClientPubkey(getSigner(req));
      log.setClientIP(ctx.getClientIP());
      log.setClientDoId(ctx.getClientDoId());
      log.setServerPubkey(getSigner(resp));
      log.setServerIP(ctx.getServerIP());
      log.setServerDoId(ctx.getServerDoId());
      return log;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only when building the entry throws, and passing this null to write fails inside its
    // catch without storing anything.
    return null;
  }

  @Override
  public AuditLog extract(EndpointContext ctx, DoipMessage req, DoipMessage resp) {

    try {
      AuditOriginalLog log = new AuditOriginalLog();
      log.time = System.currentTimeMillis();
      log.doid = new AuditProtocalLog.DoidInfo();
      extractDOID(log.doid, req.header.parameters.id);
      log.eventType = "doip";
      log.op = req.header.parameters.operation;
      log.status_code = resp.header.parameters.response.getName();
      // For DOIP, an encoding failure gives an empty array here rather than null.
      log.req_msg = toByteArray(req);
      log.resp_msg = toByteArray(resp);
      log.request_hash = calculateHash(log.req_msg);
      log.response_hash = calculateHash(log.resp_msg);
      log.setClientPubkey(getSigner(req));
      log.setClientIP(ctx.getClientIP());
      log.setClientDoId(ctx.getClientDoId());
      log.setServerPubkey(getSigner(resp));
      log.setServerIP(ctx.getServerIP());
      log.setServerDoId(ctx.getServerDoId());
      return log;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
