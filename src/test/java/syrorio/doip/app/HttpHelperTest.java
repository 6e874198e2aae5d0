/*
 * Checks that HttpHelper returns null instead of throwing in two cases: when the connection is
 * refused, for both doGet and doPost, and when a server answers with status 500.
 */
package syrorio.doip.app;

import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class HttpHelperTest {

    @Test
    public void failuresGiveNull() throws Exception {
        HttpHelper http = new HttpHelper(1000, 1000);
        int closedPort;
        // The port is released right after being picked, so nothing listens on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertNull(http.doGet("http://127.0.0.1:" + closedPort + "/CMDManager?getMessage={\"a\":1}"));
        assertNull(http.doPost("http://127.0.0.1:" + closedPort + "/x", "a=1"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Length -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            assertNull(http.doGet("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
        } finally {
            server.stop(0);
        }
    }
}
