package org.syrorio.doip.audit.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/**
 * Starts the IRP router (AuditIrpServer) from an EndpointConfig JSON file (default ./router_config.json):
 * it listens on routerURI, names itself repoName, signs with publicKey/privateKey (a random pair if
 * absent), answers audit queries with extraConfig.auditRepo {auditDoid, auditUrl} logging by
 * auditType, and starts with the records of extraConfig.records {doid: values}.
 */
public class AuditIrpServerMain {
  static Logger LOGGER = LogManager.getLogger(AuditIrpServerMain.class);

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? args[0] : "./router_config.json");
  }

  public static AuditIrpServer start(String configPath) throws InterruptedException {
    // The path is made absolute so a relative path has a parent directory for FileStorage.
    EndpointConfig config = new FileStorage(new File(configPath).getAbsolutePath()).loadAsEndpointConfig();
    // A missing extraConfig is treated as empty, so it has no audit repo and no records.
    JsonObject extra = config.extraConfig == null ? new JsonObject() : config.extraConfig;
    // Both keys must be present; otherwise the router runs with a random pair, printed below.
    SM2KeyPair keyPair = config.publicKey != null && config.privateKey != null
        ? SM2KeyPair.fromJson(new Gson().toJson(config)) : SM2Util.generateSM2KeyPair();
    AuditRepo repo = extra.has("auditRepo") ? new Gson().fromJson(extra.get("auditRepo"), AuditRepo.class) : null;
    URI uri = URI.create(config.routerURI);
    AuditIrpServer server = new AuditIrpServer(new IrpServerInfo(config.repoName, uri.getHost(), uri.getPort()),
        new SM2Signer(keyPair), AuditConfig.newInstance(repo, config.auditType, extra));
    // Records are loaded before start() so they are served from the first request; each value must
    // be a JSON object.
    if (extra.has("records"))
      for (Map.Entry<String, JsonElement> e : extra.getAsJsonObject("records").entrySet())
        server.requestCallback.records.put(e.getKey(), IrpMessage.fromJson2Byte(e.getValue().getAsJsonObject()));
    server.start();
    LOGGER.info("IRP router " + config.repoName + " on port " + server.getPort() + ", public key " + keyPair.getPublicKeyStr());
    return server;
  }
}
