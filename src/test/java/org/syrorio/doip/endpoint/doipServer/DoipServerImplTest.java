/*
 * Runs a SimpleRepositoryHandler behind DoipServerImpl and reaches it with DoipClientImpl, once
 * per transport: tcp, udp and tls. The class setup starts LHSMockTest, points the global IRP
 * client at it and opens one RocksDB store that every test shares. overTransport builds a fresh
 * server and client on a free local port for each test, runs one exchange and then closes both.
 * call turns the client's callback API into a blocking reply. Because the store is shared, objects
 * created in one test are still there in the next.
 */
package org.syrorio.doip.endpoint.doipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.application.tools.lhsmock.LHSMockTest;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.core.crypto.GlobalCertifications;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.irpClient.GlobalIrpClient;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.implementation.DoStorage;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;

/** A SimpleRepositoryHandler served by DoipServerImpl and reached by DoipClientImpl over each transport. */
public class DoipServerImplTest {
  /**
   * Repository id of the served service; both the server's info and the create target use it.
   */
  static final String REPO = "86.5000.470/doip.testRepo";
  /**
   * Temporary folder that holds the RocksDB data and the TLS keystore; it is removed after all
   * tests have run.
   */
  static File dir;
  static DoStorage storage;

  /**
   * One client-side exchange, run while the server is up; it may throw so that assertion failures
   * pass through overTransport.
   */
  interface Exchange {
    void run(DoipClientImpl client) throws Exception;
  }

  @BeforeClass
  public static void start() throws Exception {
    // The mock must be running before the IRP client is pointed at its address on the next line.
    LHSMockTest.start();
    GlobalIrpClient.useInternalIrpClient(null, "86.5000.470/dou.test", LHSMockTest.address);
    dir = Files.createTempDirectory("doipserver").toFile();
    storage = new DoStorageRocksDBImpl(new File(dir, "rocksdb").getPath());
  }

  @AfterClass
  public static void stop() throws Exception {
    LHSMockTest.stop();
    // Deletes the folder tree bottom-up: a child path sorts after its parent, so reverse order
    // removes files before the folders that hold them.
    Files.walk(dir.toPath()).sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
  }

  static void overTransport(String scheme, Exchange exchange) throws Exception {
    int port;
    // Finds a free port by binding port 0 and closing the socket at once; UDP needs a
    // DatagramSocket so that the port is free for datagrams.
    if (scheme.equals("udp")) {
      try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
    } else {
      try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    }
    String url = scheme + "://127.0.0.1:" + port;
    DoipServiceInfo info = new DoipServiceInfo(REPO, "86.5000.470/dou.test", "repository",
        Collections.singletonList(new DoipListenerConfig(url, "2.1")));
    // The server listens on the same URL that the client connects to below.
    DoipServer server = DoipServerImpl.createDoipServer(info);
    server.setRepositoryHandler(new SimpleRepositoryHandler(info, storage));
    server.start();
    DoipClientImpl client = new DoipClientImpl();
    try {
      client.connect(ClientConfig.fromUrl(url));
      exchange.run(client);
    } finally {
      client.close();
      server.stop();
    }
  }

  static DoipMessage call(Consumer<DoipMessageCallback> op) throws Exception {
    CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
    // The reply's complete method serves as the callback, so the first message delivered completes
    // the future.
    op.accept(reply::complete);
    // Waits at most 20 seconds; a callback that never fires ends in a TimeoutException, which
    // fails the test.
    return reply.get(20, TimeUnit.SECONDS);
  }

  /** Create without an id (the LHS issues one), then retrieve it. */
  static void createAndRetrieve(DoipClientImpl client) throws Exception {
    DigitalObject digitalObject = new DigitalObject("", DoType.DO);
    digitalObject.addAttribute("content", "hello");
    DoipMessage created = call(cb -> client.create(REPO, digitalObject, cb));
    // The failure message is the reply body as JSON, so an error reply shows its reason.
    assertEquals(created.body.getDataAsJsonString(), DoipResponseCode.Success, created.header.parameters.response);
    String id = created.body.getDataAsDigitalObject().id;
    // The issued id must carry the prefix shown; the message is the id itself.
    assertTrue(id, id.startsWith("86.5000.470/do."));
    DigitalObject back = call(cb -> client.retrieve(id, null, false, cb)).body.getDataAsDigitalObject();
    assertEquals(id, back.id);
    assertEquals("hello", back.attributes.get("content").getAsString());
  }

  @Test
  public void tcp() throws Exception {
    overTransport("tcp", DoipServerImplTest::createAndRetrieve);
  }

  @Test
  public void udp() throws Exception {
    overTransport("udp", DoipServerImplTest::createAndRetrieve);
  }

  @Test
  public void tls() throws Exception {
    // Keys are loaded into GlobalCertifications before the TLS listener starts.
    GlobalCertifications.loadKeysFromJKS(LHSMockTest.makeKeystore(new File(dir, "tls.jks")), "123456");
    overTransport("tls", DoipServerImplTest::createAndRetrieve);
  }

  @Test
  public void retrieveOfAnUnknownIdIsNotFound() throws Exception {
    // An id that was never created must be answered with DoNotFound.
    overTransport("tcp", client -> assertEquals(DoipResponseCode.DoNotFound,
        call(cb -> client.retrieve("86.5000.470/do.none", null, true, cb)).header.parameters.response));
  }

  @Test
  public void createAimedAtAnotherServiceIsInvalid() throws Exception {
    // A create sent to a repository id other than REPO is refused with Invalid.
    overTransport("tcp", client -> assertEquals(DoipResponseCode.Invalid,
        call(cb -> client.create("86.5000.470/doip.other", new DigitalObject("86.5000.470/do.x", DoType.DO), cb))
            .header.parameters.response));
  }
}
