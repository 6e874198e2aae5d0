/*
 * Builds DOIP request messages addressed to an audit repository; some helpers also send them
 * synchronously through an AuditDoipClient and unpack the reply. Each builder follows the same
 * steps: a DoipMessageBuilder creates a request for a target id and an operation, attributes or a
 * body are added, and create() yields the message. The Retrieve requests differ only in a "type"
 * attribute naming the query (getAuditRule, matchInOriginDB, getOriginalLogByHash). Builders that
 * do not send return the message for the caller to send.
 */
package org.syrorio.doip.auditrepo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.exception.DoDecodeException;
import org.syrorio.doip.codec.operations.BasicOperations;

public class AutoAuditDO extends DigitalObject {
  public static final String AUDIT_PROXY = "AuditProxy";
  static DoipMessageFactory factory = new DoipMessageFactory();

  public AutoAuditDO(String id, DoType type) {
    super(id, type);
  }

  /**
   * The regex removes the first slash and everything after it, then "/AuditProxy" is appended. For
   * example, "a.b/repo/x" becomes "a.b" and then "a.b/AuditProxy", while "abc" with no slash
   * becomes "abc/AuditProxy". A null repoID throws NullPointerException.
   */
  public static String getAuditProxyDoid(String repoID) {
    repoID = repoID.replaceAll("/.*", "");
    repoID += "/" + AUDIT_PROXY;
    return repoID;
  }

  public static DoipMessage updateMsg(String doid, JsonObject auditLog) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(doid, BasicOperations.Update.getName());
    // The audit log travels as the "auditLog" attribute of a fresh digital object that carries the
    // same doid as the request target. The message is only built here, not sent.
    AutoAuditDO digitalObject = new AutoAuditDO(doid, DoType.DO);
    digitalObject.addAttribute("auditLog", auditLog);
    builder.setBody(digitalObject);
    return builder.create();
  }

  public static String getAuditConfig(String repoDoId, AuditDoipClient client) {
    DoipMessage msg = client.helloSync(repoDoId);
    // Gson's get returns null for an absent "auditConfig" attribute, so a hello reply without it
    // throws NullPointerException here.
    return msg.header.parameters.attributes.get("auditConfig").getAsString();
  }

  public static DoipMessage getRepoAuditType(String doid) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(doid, BasicOperations.Retrieve.getName());
    builder.addAttributes("type", "getAuditRule");
    return builder.create();
  }

  /**
   * Parses the reply to the request built by getRepoAuditType.
   */
  public static AuditType getAuditTypeFromRespMessage(DoipMessage msg) {
    String typeName = "None";
    // A missing header, a missing attribute or a non-string value is swallowed and leaves the
    // fallback "None". valueOf still throws IllegalArgumentException for any name that is not an
    // AuditType constant.
    try {
      typeName = msg.header.parameters.attributes.get("auditType").getAsString();
    } catch (Exception e) {

    }
    return AuditType.valueOf(typeName);
  }

  public static String updateAuditConfig(String repoDoid, AuditRepo repo, AuditType auditType, JsonObject extraConfig,
                                         AuditDoipClient client) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(repoDoid, BasicOperations.Update.getName());
    builder.addAttributes("auditType", auditType.toString());
    // Gson serialises the AuditRepo's fields into a JSON tree, so the repository receives a
    // structured object rather than a string.
    builder.addAttributes("auditRepo", new Gson().toJsonTree(repo));
    builder.addAttributes("extraConfig", extraConfig);
    DoipMessage msg = builder.create();
    msg = client.sendMessageSync(msg);
    return msg.body.getDataAsJsonString();
  }

  /**
   * @param requestHash  request hash
   * @param responseHash response hash
   * @return whether the repository reports a match
   */
  public static boolean matchInOriginDB(String repoDoid, String requestHash, String responseHash,
                                        AuditDoipClient client) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(repoDoid, BasicOperations.Retrieve.getName());
    builder.addAttributes("type", "matchInOriginDB");
    builder.addAttributes("requestHash", requestHash);
    builder.addAttributes("responseHash", responseHash);
    DoipMessage msg = builder.create();
    msg = client.sendMessageSync(msg);
    // Boolean.valueOf gives true only for the text "true" in any letter case; any other body,
    // including null, gives false.
    return Boolean.valueOf(msg.body.getDataAsJsonString());
  }

  public static DigitalObject getOriginalLogByHash(String repoDoid, String requestHash, String responseHash,
                                                   AuditDoipClient client) throws IOException, DoDecodeException {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(repoDoid, BasicOperations.Retrieve.getName());
    builder.addAttributes("type", "getOriginalLogByHash");
    builder.addAttributes("requestHash", requestHash);
    builder.addAttributes("responseHash", responseHash);
    DoipMessage msg = builder.create();
    msg = client.sendMessageSync(msg);
    // Decoding failures of the reply body surface as the declared IOException or
    // DoDecodeException.
    return msg.body.getDataAsDigitalObject();
  }

  /**
   * Unlike getAuditProxyDoid, this targets the bare "AuditProxy" id. The UTF-8 JSON body holds
   * eventType and schema, and createUpdateEvent builds the same body under Update instead of
   * Create.
   */
  public static DoipMessage createCustomizeEvent(String eventType, JsonObject schema) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(AUDIT_PROXY, BasicOperations.Create.getName());
    JsonObject body = new JsonObject();
    body.addProperty("eventType", eventType);
    body.add("schema", schema);
    builder.setBody(body.toString().getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }

  public static DoipMessage createUpdateEvent(String eventType, JsonObject schema) {
    DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
    builder.createRequest(AUDIT_PROXY, BasicOperations.Update.getName());
    JsonObject body = new JsonObject();
    body.addProperty("eventType", eventType);
    body.add("schema", schema);
    builder.setBody(body.toString().getBytes(StandardCharsets.UTF_8));
    return builder.create();
  }
}
