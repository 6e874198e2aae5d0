/*
 * Starts a DOIP server for an event broker. It loads the endpoint config, builds an audit client
 * under the config's repoName, and picks the broker implementation from the first argument. It
 * then installs an EventServiceHandler over that broker as the server's repository handler before
 * starting.
 */
package org.syrorio.doip.event;

import java.io.File;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.ClassicalBroker;
import org.syrorio.doip.NaiveBroker;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.event.EventBroker;
import org.syrorio.doip.endpoint.event.EventServiceHandler;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/**
 * Serves an event broker over DOIP:
 * BrokerMain classical|naive tcp://host:port dbFolder endpointConfig.json.
 * The broker's DOID is the config's repoName; subscribers' DOIDs are resolved at its routerURI.
 */
public class BrokerMain {
  static Logger LOGGER = LogManager.getLogger(BrokerMain.class);

  public static void main(String[] args) throws Exception {
    // Needs all four arguments in order; fewer throw ArrayIndexOutOfBoundsException before
    // anything starts.
    start(args[0], args[1], args[2], args[3]);
  }

  public static DoipServer start(String kind, String url, String dbFolder, String configPath)
      throws InterruptedException {
    EndpointConfig config = new FileStorage(new File(configPath).getAbsolutePath()).loadAsEndpointConfig();
    AuditDoaClient client = new AuditDoaClient(config.repoName, config, null);
    // Any kind other than exactly "classical" gives the naive broker, a misspelt one included.
    EventBroker broker = kind.equals("classical") ? new ClassicalBroker(dbFolder, client)
        : new NaiveBroker(dbFolder, client);
    // The service gets one listener, on the given URL, and repoName fills both of its first two
    // fields.
    DoipServiceInfo info = new DoipServiceInfo(config.repoName, config.repoName, "EventBroker",
        Collections.singletonList(new DoipListenerConfig(url, "2.1")));
    DoipServer server = DoipServerImpl.createDoipServer(info);
    // Set before start, so the first request already finds the handler.
    server.setRepositoryHandler(new EventServiceHandler(info, broker));
    server.start();
    LOGGER.info(kind + " broker " + config.repoName + " on " + url);
    return server;
  }
}
