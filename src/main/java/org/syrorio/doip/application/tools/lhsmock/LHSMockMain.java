/*
 * Starts a JDK HTTP server that routes every path to one LocalHandler and prints the port it
 * actually bound.
 */
package org.syrorio.doip.application.tools.lhsmock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/** Serves LocalHandler on 127.0.0.1:&lt;port&gt; (default 18086; 0 = any free port), records in ./handleRecords/. */
public class LHSMockMain {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18086;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new LocalHandler());
    server.start();
    System.out.println("LHS mock listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
