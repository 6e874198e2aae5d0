/*
 * Starts LHSMockMain as a child JVM in a temp directory with the argument 0, waits for the line
 * naming its address, and echoes its later output from a background thread. serviceRecordRoundTrip
 * loads an EC key pair from a new keystore and registers a DOIP service record through the global
 * IRP client. It then re-registers the record as a repository and resolves it, checking the id
 * shape, listener URL and public key. unregisteredIdentifierIsAFailure expects resolve to throw an
 * IOException once a DO record is unregistered. After all tests the process is destroyed and the
 * directory deleted.
 */
package org.syrorio.doip.application.tools.lhsmock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.core.crypto.signature.JWK;
import org.syrorio.doip.core.model.handleRecord.DoHandleRecord;
import org.syrorio.doip.core.model.handleRecord.DoipServiceHandleRecord;
import org.syrorio.doip.core.model.handleRecord.HandleRecordBase;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.endpoint.irpClient.IrpClient;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/** Drives the LHS mock, started as its own process in a temp dir, through IrpClient. */
public class LHSMockTest {
  static File dir;
  static Process lhs;
  public static String address;

  @BeforeClass
  public static void start() throws Exception {
    dir = Files.createTempDirectory("lhsmock").toFile();
    // Uses the same java binary and classpath as this test, so the child runs the current classes;
    // stderr is merged into stdout so one reader sees both.
    lhs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), LHSMockMain.class.getName(), "0")
        .directory(dir).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(lhs.getInputStream()));
    String line;
    // readLine returns null if the child exits before announcing its address, and startsWith then
    // throws, failing setup.
    while (!(line = out.readLine()).startsWith("LHS mock listening on ")) {
      System.out.println(line);
    }
    address = line.substring("LHS mock listening on ".length());
    // Keeps draining the pipe so the child cannot block on a full output buffer.
    new Thread(() -> out.lines().forEach(System.out::println)).start();
  }

  @AfterClass
  public static void stop() throws Exception {
    // waitFor after destroy makes sure the process has ended before its working directory is
    // deleted.
    lhs.destroy();
    lhs.waitFor();
    // Reverse order deletes entries before their directories, because File.delete fails on a
    // directory that is not empty.
    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
  }

  /** A new JKS keystore (password 123456) with one EC key pair, made by keytool; returns its path. */
  public static String makeKeystore(File jks) throws Exception {
    // keytool's exit code must be 0; inheritIO sends its output to the test's console.
    assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "repo", "-keyalg", "EC",
        "-groupname", "secp256r1", "-dname", "CN=localhost", "-validity", "1", "-storetype", "JKS",
        "-keystore", jks.getPath(), "-storepass", "123456", "-keypass", "123456").inheritIO().start().waitFor());
    return jks.getPath();
  }

  @Test
  public void serviceRecordRoundTrip() throws Exception {
    GlobalCertifications.loadKeysFromJKS(makeKeystore(new File(dir, "test.jks")), "123456");
    // The global client is set up with the loaded key pair and the mock's address, and
    // getGlobalClient below returns it.
    GlobalIrpClient.useInternalIrpClient(GlobalCertifications.localKeypair, "86.5000.470/dou.test", address);
    IrpClient client = GlobalIrpClient.getGlobalClient();

    DoipServiceInfo info = new DoipServiceInfo("", "86.5000.470/dou.test", "repository",
        Collections.singletonList(new DoipListenerConfig("tcp://127.0.0.1:1718", "2.1")));
    DoipServiceHandleRecord hr = info.toServiceHandleRecord();
    String id = client.register(hr);
    // The expected shape is the prefix, then doip., ten letters or digits and _bdw; the id doubles
    // as the failure message.
    assertTrue(id, id.matches("86\\.5000\\.470/doip\\.[A-Za-z0-9]{10}_bdw"));
    // The record must carry its assigned handle before reRegister.
    hr.handle = id;
    // Its effect is checked after resolve, where the repository value must equal the id.
    hr.setRepository();
    assertEquals(id, client.reRegister(hr));

    HandleRecordBase back = client.resolve(id);
    assertEquals(id, back.handle);
    assertEquals(id, back.handleValues.get("repository").getAsString());
    // The service info is stored as a JSON string inside a value, so it is parsed a second time
    // here.
    JsonObject serviceInfo = JsonParser.parseString(
        back.handleValues.get(DoType.DOIPServiceInfo.getName()).getAsString()).getAsJsonObject();
    assertEquals("tcp://127.0.0.1:1718",
        serviceInfo.getAsJsonArray("listeners").get(0).getAsJsonObject().get("url").getAsString());
    // The key inside the record must have the same encoding as the local key pair's public key.
    assertArrayEquals(GlobalCertifications.localKeypair.getPublic().getEncoded(),
        JWK.load(serviceInfo.get("publicKey").getAsString()).getPublicKey().getEncoded());
  }

  @Test
  public void unregisteredIdentifierIsAFailure() throws Exception {
    // A plain client on the mock's address, built without the key pair loaded in the other test.
    IrpClient client = new IrpClient(address);
    String id = client.register(new DoHandleRecord("86.5000.470/dou.test", "86.5000.470/doip.repo"));
    // DO ids take the form of the prefix followed by do. and a suffix.
    assertTrue(id, id.startsWith("86.5000.470/do."));
    client.unRegister(id);
    try {
      client.resolve(id);
      fail("resolved an unregistered identifier");
    } catch (IOException e) {
      // The failure is recognized only by the text not exist in the message.
      assertTrue(e.getMessage(), e.getMessage().contains("not exist"));
    }
  }
}
