/*
 * Provides the shared setup for the event tests. The constructor reserves a free tcp port for each
 * given DOID, writes a router config whose records map each DOID to its URL, and starts an
 * AuditIrpServer from that config. It then writes a second config naming the router's real port,
 * which client() loads. Servers are started later through serve or subscriber on the reserved URLs
 * and stopped by close. The static helpers build Publish and Subscribe requests, send them
 * synchronously and gather delivered events.
 */
package org.syrorio.doip.event;

import static org.syrorio.doip.audit.server.RepoTestBed.freePort;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.audit.server.AuditIrpServer;
import org.syrorio.doip.audit.server.AuditIrpServerMain;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.doip.endpoint.event.EventServiceHandler;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/**
 * For the event tests: an IRP router that resolves each given DOID to a free local port, the
 * clients' config naming it, DOIP servers for topic handlers, and collecting subscribers.
 */
public class EventTestKit implements Closeable {
  public final File dir;
  public final String configPath;
  /**
   * DOID to tcp URL; the URL is fixed at construction, before anything listens on it.
   */
  final Map<String, String> urls = new HashMap<>();
  /**
   * Every server started through serve or given to add; close stops each one.
   */
  final List<DoipServer> servers = new ArrayList<>();
  final AuditIrpServer router;

  public EventTestKit(String... doids) throws Exception {
    dir = Files.createTempDirectory("events").toFile();
    JsonObject records = new JsonObject();
    // Each record stores address, version and doId under the DOID itself, so the router can
    // resolve it.
    for (String doid : doids) {
      urls.put(doid, "tcp://127.0.0.1:" + freePort());
      JsonObject record = new JsonObject();
      record.addProperty("address", urls.get(doid));
      record.addProperty("version", "2.1");
      record.addProperty("doId", doid);
      records.add(doid, record);
    }
    JsonObject config = new JsonObject();
    // Port 0 lets the router bind any free port; the real one is known only after start.
    config.addProperty("routerURI", "tcp://127.0.0.1:0");
    config.addProperty("repoName", "test/router");
    config.addProperty("auditType", "None");
    config.add("extraConfig", new JsonObject());
    config.getAsJsonObject("extraConfig").add("records", records);
    new FileStorage(new File(dir, "router.json").getPath()).store(config);
    router = AuditIrpServerMain.start(new File(dir, "router.json").getPath());
    // Clients need the router's actual port, so the config is rewritten and saved to a second
    // file.
    config.addProperty("routerURI", "tcp://127.0.0.1:" + router.getPort());
    configPath = new File(dir, "client.json").getPath();
    new FileStorage(configPath).store(config);
  }


  public String url(String doid) {
    return urls.get(doid);
  }

  public String db(String name) {
    return new File(dir, name).getPath();
  }

  public AuditDoaClient client(String doid) {
    // Loads the client config each time, so every client reaches the running router.
    return new AuditDoaClient(doid, new FileStorage(configPath).loadAsEndpointConfig(), null);
  }

  /**
   * The DOID must be one given to the constructor; otherwise urls.get gives null as the listener
   * URL.
   */
  public void serve(String doid, TopicHandler handler) throws Exception {
    DoipServiceInfo info = new DoipServiceInfo(doid, "test", "event",
        Collections.singletonList(new DoipListenerConfig(urls.get(doid), "2.1")));
    DoipServer server = DoipServerImpl.createDoipServer(info);
    server.setRepositoryHandler(new EventServiceHandler(info, handler));
    server.start();
    servers.add(server);
  }

  /**
   * Lets a test hand over a server it built itself, so close stops it too.
   */
  public void add(DoipServer server) {
    servers.add(server);
  }

  /** Serves a subscriber at doid whose received event bodies are collected in the queue. */
  public BlockingQueue<String> subscriber(String doid) throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    // The parser gets no publisher, only a subscriber, so this server only takes delivered events.
    serve(doid, new EventMessageParser(null, new NaiveSubscriber() {
      @Override
      public void onReceiveData(String topicId, String publisherId, DoipMessage request) {
        received.add(request.body.getDataAsJsonString());
      }
    }));
    return received;
  }

  /**
   * Polls n times, waiting up to 10 seconds each; a poll that times out adds nothing, so the list
   * can be shorter than n.
   */
  public static List<String> take(BlockingQueue<String> queue, int n) throws InterruptedException {
    List<String> taken = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      String s = queue.poll(10, TimeUnit.SECONDS);
      if (s != null) taken.add(s);
    }
    // Sorting drops arrival order: for example, arrivals "e2" then "e1" come back as [e1, e2].
    Collections.sort(taken);
    return taken;
  }

  /**
   * A Publish request to id whose topicId attribute names the topic, with the body in UTF-8.
   */
  public static DoipMessage event(String id, String topicId, String body) {
    return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, BasicOperations.Publish.getName())
        .addAttributes("topicId", topicId).setBody(body.getBytes(StandardCharsets.UTF_8)).create();
  }

  /**
   * Returns the builder rather than the message, so callers can add attributes such as
   * subscribeType before create.
   */
  public static DoipMessageFactory.DoipMessageBuilder subscribe(String id, String topicId, String subscriberId) {
    return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, BasicOperations.Subscribe.getName())
        .addAttributes("topicId", topicId).addAttributes("subscriberId", subscriberId);
  }

  public static DoipMessage send(String url, DoipMessage request) {
    // A new client is opened for each message and closed once the synchronous reply has come.
    DoipClientImpl client = new DoipClientImpl();
    client.connect(url);
    try {
      return client.sendMessageSync(request);
    } finally {
      client.close();
    }
  }

  @Override
  public void close() {
    // Servers are stopped before the router that resolves their DOIDs.
    servers.forEach(DoipServer::stop);
    router.stop();
  }
}
