/*
 * Serves the DOIP repository operations for an audit repository. Most handlers build a response
 * with a fresh DoipMessageBuilder. When an injector has been set, it is given the request and that
 * builder and may add to or replace the response before it is built. Update swaps the live audit
 * configuration in the shared ConfigurableAuditConfig, but only for an owner-signed request.
 * Retrieve dispatches on a "type" attribute to read the current audit type or to look up stored
 * original messages by their request and response hashes.
 */
package org.syrorio.doip.audit.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditLogPool;
import org.syrorio.doip.audit.writer.AuditOriginalLog;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.ConfigurableAuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory.DoipMessageBuilder;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

public class DefaultAuditHandler implements RepositoryHandler {
  /**
   * Shared wrapper whose delegate can be replaced at runtime; handleUpdate mutates it in place, so
   * other holders of this object see the new configuration.
   */
  private final ConfigurableAuditConfig auditConfig;
  private final AuditRequestHandler auditRequestHandler;
  AuditLogPool pool;
  /**
   * Optional; set through setInjector after construction, and every handler checks it for null
   * before use.
   */
  private DefaultRepoHandlerInjector injector;

  public DefaultAuditHandler(
      AuditRequestHandler auditRequestHandler,
      ConfigurableAuditConfig auditConfig,
      AuditLogPool pool) {
    this.pool = pool;
    this.auditConfig = auditConfig;
    this.auditRequestHandler = auditRequestHandler;
  }

  public void setInjector(DefaultRepoHandlerInjector injector) {
    this.injector = injector;
  }

  @Override
  public DoipMessage handleHello(DoipMessage request) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      builder.createResponse(DoipResponseCode.Success, request);
      builder.addAttributes("version", "auto_audit_repo_v_0.8.6");
      builder.addAttributes("auditConfig", auditConfig.getAuditType().toString());
      builder.setBody("Hello!".getBytes(StandardCharsets.UTF_8));
      if (injector != null) injector.injectHello(request, builder);
    } catch (Exception e) {
      builder.createResponse(DoipResponseCode.Invalid, request);
      if (e.getMessage() != null)
        builder.setBody(("exception " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
      e.printStackTrace();
    }
    return builder.create();
  }

  @Override
  public DoipMessage handleListOps(DoipMessage request) {
    if (injector != null) {
      DoipMessageBuilder builder = new DoipMessageBuilder();
      injector.injectListOps(request, builder);
      return builder.create();
    }
    return null;
  }

  @Override
  public DoipMessage handleCreate(DoipMessage request) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      builder.createResponse(DoipResponseCode.Success, request);
      builder.addAttributes("version", "auto_audit_repo_v_0.8.6");
      builder.addAttributes("auditConfig", "...");
      builder.setBody("Hello!".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      builder.createResponse(DoipResponseCode.Invalid, request);
      if (e.getMessage() != null)
        builder.setBody(("exception " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
      e.printStackTrace();
    }
    if (injector != null) injector.injectCreate(request, builder);
    return builder.create();
  }

  @Override
  public DoipMessage handleUpdate(DoipMessage request) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      if (request.credential != null
          && auditRequestHandler.isOwner(request.credential.getSigner())) {
        // Reads auditRepo, auditType and extraConfig from the request attributes. A missing
        // attribute or an auditType that is not exactly None, OnlyHash or WithOriginal throws
        // before the swap, so the old configuration stays and the reply is Declined.
        AuditRepo auditRepo =
            new Gson()
                .fromJson(
                    request.header.parameters.attributes.get("auditRepo"), AuditRepo.class);
        AuditType auditType =
            AuditType.valueOf(
                request.header.parameters.attributes.get("auditType").getAsString());
        JsonObject config =
            request.header.parameters.attributes.get("extraConfig").getAsJsonObject();

        AuditConfig newAuditConfig = AuditConfig.newInstance(auditRepo, auditType, config);
        // Built first, then installed: changeAuditConfig clears the pruner of an outgoing
        // original-data config and points the shared log writer at the new config's writer.
        auditConfig.changeAuditConfig(newAuditConfig);
        builder.createResponse(DoipResponseCode.Success, request);
        builder.setBody("success".getBytes(StandardCharsets.UTF_8));
      } else {
        builder.createResponse(DoipResponseCode.UnAuth_Client, request);
        builder.setBody("invalid keypair".getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      builder.createResponse(DoipResponseCode.Declined, request);
      if (e.getMessage() != null)
        builder.setBody(("exception: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
      e.printStackTrace();
    }
    if (injector != null) injector.injectUpdate(request, builder);
    return builder.create();
  }

  @Override
  public DoipMessage handleDelete(DoipMessage request) {
    if (injector != null) {
      DoipMessageBuilder builder = new DoipMessageBuilder();
      injector.injectDelete(request, builder);
      return builder.create();
    }
    return null;
  }

  @Override
  public DoipMessage handleRetrieve(DoipMessage request) {
    DoipMessageBuilder builder = new DoipMessageBuilder();
    try {
      // A missing "type" attribute makes this lookup fail, and the request ends as Declined; a
      // type matching none of the cases leaves the builder without a response for the injector to
      // fill.
      String opType = request.header.parameters.attributes.get("type").getAsString();
      switch (opType) {
        case "getAuditRule":
          {
            AuditType auditType = auditConfig.getAuditType();
            builder.createResponse(DoipResponseCode.Success, request);
            builder.addAttributes("auditType", auditType.toString());
            break;
          }
        case "getDOAuditRule":
          {
            // These three attributes are still read, so omitting any of them ends the request as
            // Declined even though the reply only carries msg "unsupport".
            String doId = request.header.parameters.attributes.get("doId").getAsString();
            int offset = request.header.parameters.attributes.get("offset").getAsInt();
            int count = request.header.parameters.attributes.get("count").getAsInt();
            builder.createResponse(DoipResponseCode.Success, request);
            builder.addAttributes("msg", "unsupport");
            break;
          }
        case "matchInOriginDB":
          {
            String requestHash =
                request.header.parameters.attributes.get("requestHash").getAsString();
            String responseHash =
                request.header.parameters.attributes.get("responseHash").getAsString();
            // isExist returns false unless the active configuration stores original data, so under
            // None or OnlyHash this always answers "false".
            boolean existFlag = auditConfig.isExist(requestHash, responseHash);
            builder.createResponse(DoipResponseCode.Success, request);
            if (existFlag) {
              builder.setBody("true".getBytes(StandardCharsets.UTF_8));
            } else {
              builder.setBody("false".getBytes(StandardCharsets.UTF_8));
            }
            break;
          }
        case "getOriginalLogByHash":
          {
            String requestHash =
                request.header.parameters.attributes.get("requestHash").getAsString();
            String responseHash =
                request.header.parameters.attributes.get("responseHash").getAsString();
            // Only the first matching log is used. When the active configuration stores no
            // original data the list is null, and an empty list fails on get(0); both end as
            // Declined.
            List<AuditOriginalLog> originalLogs =
                auditConfig.getOriginalLogByHash(requestHash, responseHash);
            DigitalObject digitalObject =
                new DigitalObject(request.header.parameters.id, DoType.DO);
            // Element ids join the requested object id with "/originalMsg_" and the hash, e.g. id
            // "repo/1" and request hash "ab" give "repo/1/originalMsg_ab".
            Element element0 =
                new Element(
                    request.header.parameters.id + "/originalMsg_" + requestHash, "bytes");
            element0.setData(originalLogs.get(0).req_msg);
            Element element1 =
                new Element(
                    request.header.parameters.id + "/originalMsg_" + responseHash, "bytes");
            element1.setData(originalLogs.get(0).resp_msg);
            digitalObject.addElements(element0);
            digitalObject.addElements(element1);

            builder.createResponse(DoipResponseCode.Success, request);
            builder.setBody(digitalObject);
            break;
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
      builder.createResponse(DoipResponseCode.Declined, request);
      // Unlike the other handlers, the body here is the bare exception message with no prefix.
      if (e.getMessage() != null) builder.setBody(e.getMessage().getBytes(StandardCharsets.UTF_8));
    }
    if (injector != null) injector.injectRetrieve(request, builder);
    return builder.create();
  }
}
