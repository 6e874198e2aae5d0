/*
 * Exercises AuditIrpClient against a real AuditIrpServer that is started once for the class from a
 * temporary JSON config. The config's router URI uses port 0, so the server binds a free port, and
 * clientConfig reads that port back through getPort. Each test builds its own client on the shared
 * router. One registers a record, resolves it, and checks it is gone after unRegister. One reads
 * the audit repository entry from extraConfig both through getAuditConfig and as an ordinary
 * resolved record. One signs with a key pair that does not match and expects the router's refusal
 * message.
 */
package org.syrorio.doip.audit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.server.AuditIrpServer;
import org.syrorio.doip.audit.server.AuditIrpServerMain;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

public class AuditIrpClientTest {
  /**
   * Set only in startRouter. clientConfig dereferences it for the port, so startRouter must run
   * before any client is built.
   */
  static AuditIrpServer router;

  @BeforeClass
  public static void startRouter() throws Exception {
    File config = File.createTempFile("router", ".json");
    config.deleteOnExit();
    // The auditDoid and auditUrl under extraConfig.auditRepo must match the literals that
    // auditRepoQueryAndResolve asserts.
    Files.writeString(config.toPath(), "{\"routerURI\":\"tcp://127.0.0.1:0\",\"repoName\":\"bdtest/router\",\"auditType\":\"None\","
        + "\"extraConfig\":{\"auditRepo\":{\"auditDoid\":\"bdtest/audit\",\"auditUrl\":\"tcp://127.0.0.1:21042\"}}}");
    router = AuditIrpServerMain.start(config.getPath());
  }

  @AfterClass
  public static void stopRouter() {
    router.stop();
  }

  /**
   * Points the client at the port the router actually bound. Null keys, as in
   * auditRepoQueryAndResolve, give a client with no key material.
   */
  static EndpointConfig clientConfig(String publicKey, String privateKey) {
    EndpointConfig config = new EndpointConfig();
    config.routerURI = "tcp://127.0.0.1:" + router.getPort();
    config.publicKey = publicKey;
    config.privateKey = privateKey;
    return config;
  }

  @Test
  public void registerResolveUnRegister() throws Exception {
    SM2KeyPair keys = SM2Util.generateSM2KeyPair();
    AuditIrpClient client = new AuditIrpClient(clientConfig(keys.getPublicKeyStr(), keys.getPrivateKeyStr()));
    StateInfoBase info = new StateInfoBase();
    // The repoId value decides the prefix of the doid the router assigns, which the next assertion
    // checks.
    info.handleValues = JsonParser.parseString("{\"repoId\":\"bdtest/repo1\",\"createTime\":1}").getAsJsonObject();
    String doid = client.register(info);
    assertTrue(doid, doid.startsWith("bdtest/repo1/"));
    // The resolved handleValues must equal the registered JSON exactly, including createTime.
    assertEquals(info.handleValues, client.resolve(doid).handleValues);
    client.unRegister(doid);
    // After unRegister, resolve must throw an IrpClientException whose message contains "not
    // found". Reaching fail means the record survived.
    try {
      client.resolve(doid);
      fail();
    } catch (IrpClientException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not found"));
    }
  }

  @Test
  public void auditRepoQueryAndResolve() throws Exception {
    AuditIrpClient client = new AuditIrpClient(clientConfig(null, null));
    AuditConfig auditConfig = client.getAuditConfig();
    assertEquals("bdtest/audit", auditConfig.getAuditDoid());
    assertEquals("tcp://127.0.0.1:21042", auditConfig.getAuditUrl());
    // The audit repository's doid resolves like any registered record, with the same two fields as
    // the config.
    JsonObject values = client.resolve("bdtest/audit").handleValues;
    assertEquals("bdtest/audit", values.get("auditDoid").getAsString());
    assertEquals("tcp://127.0.0.1:21042", values.get("auditUrl").getAsString());
  }

  @Test
  public void badSignatureIsRefused() throws Exception {
    // a public key that is not the private key's: the router cannot verify the signature
    String otherPublicKey = SM2Util.generateSM2KeyPair().getPublicKeyStr();
    AuditIrpClient client = new AuditIrpClient(clientConfig(otherPublicKey, SM2Util.generateSM2KeyPair().getPrivateKeyStr()));
    StateInfoBase info = new StateInfoBase();
    // An empty handleValues object is enough, because the refusal comes from the signature check,
    // whose exact message is asserted below.
    info.handleValues = new JsonObject();
    try {
      client.register(info);
      fail();
    } catch (IrpClientException e) {
      assertEquals("signature verify failed", e.getMessage());
    }
  }
}
