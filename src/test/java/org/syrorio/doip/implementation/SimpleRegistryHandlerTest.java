/*
 * Starts one DOIP server on a free loopback TCP port before any test runs, and connects one shared
 * client to it. The server is backed by SimpleRegistryHandler over RocksDB storage and a Lucene
 * index, both in new temporary directories. Each test sends its requests through call, which
 * blocks on the client's callback for up to five seconds, then checks the response code or the
 * JSON body. Server, client and stored objects are static, so whatever one test creates stays
 * visible to the others. The tests use different DOIDs, and only createSearchRetrieveDelete counts
 * search hits.
 */
package org.syrorio.doip.implementation;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.metadata.SearchParameter;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.DoipClient;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.doip.endpoint.client.DoipMessageCallback;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;

/** SimpleRegistryMain's handler (RocksDB + Lucene) served over tcp, driven as DOIPCMDClient does. */
public class SimpleRegistryHandlerTest {
    static final String REGISTRY = "86.5000.470/doip.testRegistry";
    static DoipServer server;
    static DoipClient client = new DoipClientImpl();

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the server
        // can bind the same number, which is only known to be free as of that moment.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DoipServiceInfo info = new DoipServiceInfo(REGISTRY, "86.5000.470/dou.test", null,
                Collections.singletonList(new DoipListenerConfig("tcp://127.0.0.1:" + port, "2.1")));
        server = DoipServerImpl.createDoipServer(info);
        server.setRepositoryHandler(new SimpleRegistryHandler(info,
                new DoStorageRocksDBImpl(Files.createTempDirectory("metadataDB").toString()),
                new DoIndexerLuceneImpl(Files.createTempDirectory("index").toString())));
        server.start();
        // Connecting comes after start, so the listener is already accepting.
        client.connect("tcp://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stop() {
        client.close();
        server.stop();
    }

    /**
     * Turns the client's callback style into a blocking call: send gets reply::complete as its
     * callback, and get waits for the first message passed to it. With no reply in five seconds
     * get throws TimeoutException, so the test fails instead of hanging.
     */
    static DoipMessage call(Consumer<DoipMessageCallback> send) throws Exception {
        CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
        send.accept(reply::complete);
        return reply.get(5, TimeUnit.SECONDS);
    }

    /** The object DOIPCMDClient -c id type text sends. */
    static DigitalObject cmdObject(String id, DoType type, String text) {
        // Only id, type and the create text differ between objects built here; name and
        // description are the same for all of them.
        DigitalObject digitalObject = new DigitalObject(id, type);
        JsonObject content = new JsonObject();
        content.addProperty("create", text);
        content.addProperty("name", "create");
        content.addProperty("description", "this is an example for create");
        digitalObject.addAttribute("content", content);
        return digitalObject;
    }

    @Test
    public void createSearchRetrieveDelete() throws Exception {
        String apple = "86.5000.470/do.apple", pear = "86.5000.470/do.pear";
        assertEquals(DoipResponseCode.Success, call(cb -> client.create(REGISTRY,
                cmdObject(apple, DoType.Metadata, "red apple harvest"), cb)).header.parameters.response);
        assertEquals(DoipResponseCode.Success, call(cb -> client.create(REGISTRY,
                cmdObject(pear, DoType.Metadata, "green pear harvest"), cb)).header.parameters.response);

        // Both objects contain harvest, so a size of exactly 1, with the apple's id as the first
        // result, shows that the query for apple leaves the pear out.
        DoipMessage found = call(cb -> client.search(REGISTRY, new SearchParameter("apple", 0, 10, "id:ASC", "full"), cb));
        JsonObject result = JsonParser.parseString(found.body.getDataAsJsonString()).getAsJsonObject();
        assertEquals(1, result.get("size").getAsInt());
        assertEquals(apple, result.getAsJsonArray("results").get(0).getAsJsonObject().get("id").getAsString());

        // The two retrieves differ only in the boolean argument; either way, the content stored at
        // create must come back unchanged.
        DigitalObject back = call(cb -> client.retrieve(pear, null, true, cb)).body.getDataAsDigitalObject();
        assertEquals("green pear harvest", back.attributes.getAsJsonObject("content").get("create").getAsString());
        back = call(cb -> client.retrieve(pear, null, false, cb)).body.getDataAsDigitalObject();
        assertEquals("green pear harvest", back.attributes.getAsJsonObject("content").get("create").getAsString());

        // After delete, retrieve must answer DoNotFound and the same apple search must report size
        // 0. Deletion therefore has to reach both the stored object and the search results.
        assertEquals(DoipResponseCode.Success, call(cb -> client.delete(apple, cb)).header.parameters.response);
        assertEquals(DoipResponseCode.DoNotFound, call(cb -> client.retrieve(apple, null, true, cb)).header.parameters.response);
        found = call(cb -> client.search(REGISTRY, new SearchParameter("apple", 0, 10, "id:ASC", "full"), cb));
        assertEquals(0, JsonParser.parseString(found.body.getDataAsJsonString()).getAsJsonObject().get("size").getAsInt());
    }

    @Test
    public void nonMetadataCreateIsInvalid() throws Exception {
        // The same kind of create request, with DoType.DO instead of Metadata, must be rejected as
        // Invalid.
        DoipMessage reply = call(cb -> client.create(REGISTRY, cmdObject("86.5000.470/do.plain", DoType.DO, "x"), cb));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }

    @Test
    public void searchWithoutAttributesIsInvalid() throws Exception {
        // A bare Search request with no search attributes, sent as a raw message, must be answered
        // Invalid.
        DoipMessage request = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(REGISTRY, BasicOperations.Search.getName()).create();
        assertEquals(DoipResponseCode.Invalid, call(cb -> client.sendMessage(request, cb)).header.parameters.response);
    }

    @Test
    public void failedSearchAnswersTheError() throws Exception {
        // The query title:( has an unclosed parenthesis, so it cannot be parsed; the handler must
        // still reply, and with MoreThanOneErrors.
        DoipMessage reply = call(cb -> client.search(REGISTRY, new SearchParameter("title:(", 0, 10, "", "id"), cb));
        assertEquals(DoipResponseCode.MoreThanOneErrors, reply.header.parameters.response);
    }
}
