/*
 * Serves the HTTP repository through RepoTestBed and checks it against a JDK HttpServer backend on
 * a free local port. A created HttpDO holds a URL and a method; retrieving it calls that URL and
 * returns status, reason phrase, headers and body inside a digital object. The shared client
 * creates objects under REPO and then retrieves or updates them. The last tests cover refusals: an
 * update of an unknown object, a non-http URL, and a create whose IRP registration fails.
 */
package org.syrorio.doip.httprepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.server.RepoTestBed;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.NoneAuditConfig;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;

/** The HTTP repository served by AuditedRepositoryMain, with a JDK HttpServer as the backend. */
public class HttpRepoHandlerTest {
    static final String REPO = "bdtest/http";
    static RepoTestBed bed;
    static HttpServer backend;
    static AuditDoipClient client;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port; backlog 0 takes the system default.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/greeting", exchange -> {
            // The body echoes the raw query, which has no leading "?", so "?name=doip" gives
            // "hello name=doip".
            byte[] body = ("hello " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // 201 is chosen so the test can check that a status other than 200 and its reason
            // phrase pass through.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        bed = new RepoTestBed(null, REPO);
        // Starts REPO as an http repository with no audit.
        bed.start(REPO, "http", AuditType.None, null, null);
        client = new AuditDoipClient(new NoneAuditConfig(null), null);
        client.connect(REPO, ClientConfig.fromUrl(bed.url(REPO)));
    }

    @AfterClass
    public static void stop() {
        bed.close();
        backend.stop(0);
    }

    @Test
    public void retrieveCallsTheUrl() throws Exception {
        String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/greeting";
        // The id the repository issues comes back in the reply header, not in the body.
        String doid = client.createSync(REPO + "/new", HttpDO.createDO(url, "GET", new JsonObject())).header.parameters.id;
        DoipMessage reply = client.sendMessageSync(HttpDO.retrieveMsg(doid, "?name=doip", new JsonObject(), null));
        HttpDO result = HttpDO.asHttpDO(reply.body.getDataAsDigitalObject());
        assertEquals("hello name=doip", result.getBodyAsString());
        assertEquals(201, result.getResponseCode());
        assertEquals("Created", result.getResponseMessage());
        // "hello " is 6 bytes and "name=doip" is 9, so the length is 15.
        assertEquals("15", result.getHeader().get("Content-length").getAsString());
    }

    @Test
    public void errorStatusIsAnsweredWithTheErrorPage() throws Exception {
        // No context is registered for /missing, so the backend answers 404.
        String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/missing";
        String doid = client.createSync(REPO + "/new", HttpDO.createDO(url, "GET", new JsonObject())).header.parameters.id;
        DoipMessage reply = client.sendMessageSync(HttpDO.retrieveMsg(doid, "", new JsonObject(), null));
        // The DOIP reply still reports Success; the HTTP error travels inside the returned object.
        assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
        HttpDO result = HttpDO.asHttpDO(reply.body.getDataAsDigitalObject());
        assertEquals(404, result.getResponseCode());
        assertEquals("Not Found", result.getResponseMessage());
        assertTrue(result.getErrorAsString().contains("404"));
    }

    @Test
    public void helloAnswersSuccess() {
        assertEquals(DoipResponseCode.Success, client.helloSync(REPO + "/any").header.parameters.response);
    }

    @Test
    public void updateOfUnknownObjectRefused() {
        String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/greeting";
        String doid = client.createSync(REPO + "/new", HttpDO.createDO(url, "GET", new JsonObject())).header.parameters.id;
        // An update of an object that exists succeeds, even when it changes the method.
        assertEquals(DoipResponseCode.Success, client.updateSync(HttpDO.updateDO(doid, url, "POST", new JsonObject())).header.parameters.response);
        DoipMessage reply = client.updateSync(HttpDO.updateDO(REPO + "/nosuch", url, "GET", new JsonObject()));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }

    @Test
    public void failedRegistrationAnswersInvalid() throws Exception {
        EndpointConfig config = bed.config(REPO, AuditType.None, null, null);
        // Points the router URI at a port where nothing listens, so registering a new id fails.
        config.routerURI = "tcp://127.0.0.1:" + RepoTestBed.freePort();
        DoipMessage reply = new HttpRepoHandler(new AuditIrpClient(config), REPO).handleCreate(new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(REPO + "/new", BasicOperations.Create.getName())
                .setBody(HttpDO.createDO("http://127.0.0.1/", "GET", new JsonObject())).create());
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }

    @Test
    public void nonHttpUrlRefused() {
        // A URL that is not http is refused with Invalid.
        DoipMessage reply = client.createSync(REPO + "/new", HttpDO.createDO("ftp://127.0.0.1/file", "GET", new JsonObject()));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }
}
