/*
 * Runs DoaClusterClient end to end. Startup launches an AuditIrpServer on a free port and
 * registers two member repositories with the router. It serves each member over TCP with a
 * SimpleRepositoryHandler backed by its own RocksDB store, then registers two DDOs whose BCOs are
 * the kvBco and dolBco records read from cluster_router_config.json. Tests send requests to a DDO
 * and check, through the member stores, which member received the data (DigestUtil.md5Int of the
 * key modulo 2). They also cover delegation, signing, and how fork and join script failures come
 * back to the caller. All state is static and shared across tests, and servers started inside
 * tests are stopped with the rest.
 */
package org.syrorio.doip.cluster.client;

import static org.syrorio.doip.audit.server.RepoTestBed.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.server.AuditIrpServer;
import org.syrorio.doip.audit.server.AuditIrpServerMain;
import org.syrorio.doip.cluster.ClusterDoaClient;
import org.syrorio.doip.cluster.engine.DigestUtil;
import org.syrorio.doip.cluster.util.AuditDoipClientCacheUtil;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.doip.implementation.DoStorageRocksDBImpl;
import org.syrorio.doip.implementation.SimpleRepositoryHandler;
import org.syrorio.irp.stateinfo.StateInfoBase;

/**
 * Against the IRP router and two RocksDB repositories served over TCP, with the DDOs of
 * cluster_router_config.json (their route, fork and join scripts) registered through AuditIrpClient.
 */
public class DoaClusterClientTest {
    static AuditIrpServer router;
    static AuditIrpClient irp;
    static final List<DoipServer> servers = new ArrayList<>();
    /**
     * Index i of members, ports and stores describes the same member: its registered doid, its TCP
     * port and the store behind its handler.
     */
    static final String[] members = new String[2];
    static final int[] ports = new int[2];
    static final DoStorageRocksDBImpl[] stores = new DoStorageRocksDBImpl[2];
    /**
     * Doids the router assigns to the two DDOs at startup. kvDDO is the target of kv; dolDDO is
     * used by the per-DDO client test.
     */
    static String kvDDO;
    static String dolDDO;
    static DoaClusterClient client;

    @BeforeClass
    public static void start() throws Exception {
        File routerConfig = File.createTempFile("router", ".json");
        routerConfig.deleteOnExit();
        // Port 0 lets the router bind any free port, which getPort reads back below.
        Files.writeString(routerConfig.toPath(), "{\"routerURI\":\"tcp://127.0.0.1:0\",\"auditType\":\"None\",\"extraConfig\":{}}");
        router = AuditIrpServerMain.start(routerConfig.getPath());
        EndpointConfig config = new EndpointConfig();
        config.routerURI = "tcp://127.0.0.1:" + router.getPort();
        // A keyless client, used only by register.
        irp = new AuditIrpClient(config);
        for (int i = 0; i < 2; i++) {
            // The port is reserved before registration, so the registered address is where serve
            // will listen.
            ports[i] = freePort();
            // Member records are written as lenient JSON with single quotes and unquoted names,
            // which JsonParser accepts.
            members[i] = register("{address:'tcp://127.0.0.1:" + ports[i] + "', version:'2.1'}");
            stores[i] = new DoStorageRocksDBImpl(Files.createTempDirectory("kvRepo").toString());
            serve(ports[i], new SimpleRepositoryHandler(serviceInfo(members[i], ports[i]), stores[i]));
        }
        // Path.of with a relative name resolves against the working directory, so the tests must
        // run where cluster_router_config.json sits.
        JsonObject records = JsonParser.parseString(Files.readString(Path.of("cluster_router_config.json")))
                .getAsJsonObject().getAsJsonObject("extraConfig").getAsJsonObject("records");
        String memberList = "bdoList:['" + members[0] + "','" + members[1] + "']";
        // The BCO record is registered first, and the doid it is assigned goes into the DDO as
        // bcoId, next to both members in index order.
        kvDDO = register("{bdwType:'DDO', " + memberList + ", bcoId:'" + register(records.get("bdtest/kvBco").toString()) + "'}");
        dolDDO = register("{bdwType:'DDO', " + memberList + ", bcoId:'" + register(records.get("bdtest/dolBco").toString()) + "'}");
        // Built with the same keyless router config after every record exists.
        client = new DoaClusterClient(config);
    }

    @AfterClass
    public static void stop() {
        // Also stops servers that tests added through serve.
        for (DoipServer server : servers)
            server.stop();
        router.stop();
    }

    /**
     * Returns the doid the router assigns to the given handle values.
     */
    static String register(String values) throws Exception {
        StateInfoBase info = new StateInfoBase();
        info.handleValues = JsonParser.parseString(values).getAsJsonObject();
        return irp.register(info);
    }

    static DoipServiceInfo serviceInfo(String id, int port) {
        return new DoipServiceInfo(id, "bdtest/owner", "repository",
                Collections.singletonList(new DoipListenerConfig("tcp://127.0.0.1:" + port, "2.1")));
    }

    static void serve(int port, RepositoryHandler handler) throws Exception {
        // The server's own id is derived from its port and is separate from the member doid given
        // to its handler.
        DoipServer server = DoipServerImpl.createDoipServer(serviceInfo("bdtest/server" + port, port));
        server.setRepositoryHandler(handler);
        server.start();
        servers.add(server);
    }


    /**
     * Sends a key/value request to kvDDO. op becomes 0.DOIP/Op.<op>, the key travels as attribute
     * key, and a null value sends no body; the call waits with a timeout of 20000.
     */
    static DoipMessage kv(String op, String key, String value) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(kvDDO, "0.DOIP/Op." + op).addAttributes("key", key);
        if (value != null)
            builder.setBody(value.getBytes());
        return client.sendMessageSync(builder.create(), 20000);
    }

    @Test
    public void keyValueRequestsAreRoutedByKeyAndJoined() throws Exception {
        String key = "randomKey_7";
        // The member expected to hold the key. For example, if md5Int returns 7, then 7 % 2 is 1
        // and the key belongs in stores[1].
        int owner = new DigestUtil().md5Int(key) % 2;
        assertEquals(DoipResponseCode.Success, kv("Update", key, "first").header.parameters.response);
        // A second Update of the same key must overwrite the first, as the later Retrieve
        // returning "second" shows.
        assertEquals(DoipResponseCode.Success, kv("Update", key, "second").header.parameters.response);
        // Only the owner's store holds the object, so an update reaches one member rather than
        // both.
        assertNotNull(stores[owner].getDoByID(key));
        assertNull(stores[1 - owner].getDoByID(key));
        assertEquals("second", kv("Retrieve", key, null).body.getDataAsJsonString());
        // Search answers with a JSON array of key/value pairs, here the single matching pair from
        // the owner.
        assertEquals("[{\"key\":\"randomKey_7\",\"value\":\"second\"}]", kv("Search", key, null).body.getDataAsJsonString());
        assertEquals(DoipResponseCode.Success, kv("Delete", key, null).header.parameters.response);
        // After Delete, Retrieve must report DoNotFound and Search an empty array.
        assertEquals(DoipResponseCode.DoNotFound, kv("Retrieve", key, null).header.parameters.response);
        assertEquals("[]", kv("Search", key, null).body.getDataAsJsonString());
    }

    @Test
    public void bdoRequestFollowsDelegateRequired() throws Exception {
        int port = freePort();
        // a repository that sends a hello on to the first member
        serve(port, new SimpleRepositoryHandler(serviceInfo("bdtest/delegating", port), stores[0]) {
            @Override
            public DoipMessage handleHello(DoipMessage request) {
                return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.DelegateRequired, request)
                        .addAttributes("port", ports[0]).create();
            }
        });
        // The delegating server is registered as a plain record with an address, so the hello is
        // addressed to it first.
        String bdo = register("{address:'tcp://127.0.0.1:" + port + "', version:'2.1'}");
        DoipMessage hello = new DoipMessageFactory.DoipMessageBuilder().createRequest(bdo, "0.DOIP/Op.Hello").create();
        DoipMessage reply = client.sendMessageSync(hello, 20000);
        assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
        // Success with members[0] in the body shows the reply came from the first member, reached
        // by following the DelegateRequired answer and its port.
        assertTrue(reply.body.getDataAsJsonString(), reply.body.getDataAsJsonString().contains(members[0]));
    }

    @Test
    public void perDdoClientCreatesAndRetrievesRecords() throws Exception {
        DoipClusterClient dolClient = new ClusterDoaClient("", client.getRouterConfig()).createOrGetClusterClient(dolDDO);
        String dol = "0123456789abcdef";
        // Update and then Retrieve with the same dol attribute, and each must answer "success" in
        // its body.
        for (String op : new String[]{"Update", "Retrieve"}) {
            DoipMessage msg = new DoipMessageFactory.DoipMessageBuilder().createRequest(dolDDO, "0.DOIP/Op." + op)
                    .addAttributes("dol", dol).addAttributes("originalId", "alitest/1").create();
            CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
            // sendRawMessage reports through a callback, so the future turns it into a wait
            // bounded to 20 seconds.
            dolClient.sendRawMessage(msg, reply::complete);
            assertEquals("success", reply.get(20, TimeUnit.SECONDS).body.getDataAsJsonString());
        }
        // The dol value decides placement the way a kv key does, and the stored object carries the
        // originalId attribute from the request.
        int owner = new DigestUtil().md5Int(dol) % 2;
        assertEquals("alitest/1", stores[owner].getDoByID(dol).attributes.get("originalId").getAsString());
        // closing stops its sender; the member's cached client, shared with other clients, stays open
        AuditDoipClient shared = AuditDoipClientCacheUtil.clientCache.get("tcp://127.0.0.1:" + ports[owner]);
        dolClient.close();
        assertTrue(dolClient.sendMessagePool.isShutdown());
        assertTrue(shared.isConnected());
    }

    @Test
    public void joinCountAndForkFailuresAnswerTheCaller() throws Exception {
        // A BCO with an empty routeInfo and broken rules. Hello has a join count of -1, and
        // ListOperations joins with badFork, which calls an undefined function. Retrieve forks
        // with that same function, and Delete names a fork function that does not exist.
        String bco = register("{accessRules:{routeInfo:{}, functions:{badFork:'function badFork(msg, doids) { return undefinedFunction(); }'},"
                + " joinInfo:{'0.DOIP/Op.Hello':{joinCount:-1}, '0.DOIP/Op.ListOperations':{joinFuncName:'badFork'}},"
                + " forkInfo:{'0.DOIP/Op.Retrieve':{funcName:'badFork'}, '0.DOIP/Op.Delete':{funcName:'noSuchFork'}}}}");
        String ddo = register("{bdwType:'DDO', bdoList:['" + members[0] + "'], bcoId:'" + bco + "'}");
        // Each case gives the operation, the expected response code name and a fragment of the
        // error body. Only the join function failure comes back as Declined.
        String[][] cases = {{"Hello", "MoreThanOneErrors", "joinCount is not a positive num"},
                {"Retrieve", "MoreThanOneErrors", "fork function failed"}, {"Delete", "MoreThanOneErrors", "noSuchFork"},
                {"ListOperations", "Declined", "join function failed"}};
        for (String[] c : cases) {
            DoipMessage msg = new DoipMessageFactory.DoipMessageBuilder().createRequest(ddo, "0.DOIP/Op." + c[0]).create();
            DoipMessage reply = client.sendMessageSync(msg, 5000);
            assertEquals(c[1], reply.header.parameters.response.name());
            assertTrue(reply.body.getDataAsJsonString(), reply.body.getDataAsJsonString().contains(c[2]));
        }
        // the per-DDO client answers the join count it cannot reach as well
        CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
        new ClusterDoaClient("", client.getRouterConfig()).createOrGetClusterClient(ddo).sendRawMessage(
                new DoipMessageFactory.DoipMessageBuilder().createRequest(ddo, "0.DOIP/Op.Hello").create(), reply::complete);
        // Through the per-DDO client, the same invalid join count answers UnKnownError rather than
        // MoreThanOneErrors.
        assertEquals(DoipResponseCode.UnKnownError, reply.get(20, TimeUnit.SECONDS).header.parameters.response);
    }

    @Test
    public void oldClusterClientSignsWhatItSendsToMembers() throws Exception {
        int port = freePort();
        CompletableFuture<DoipMessage> received = new CompletableFuture<>();
        // The handler captures the Hello it receives and then answers as usual.
        serve(port, new SimpleRepositoryHandler(serviceInfo("bdtest/signed", port), stores[0]) {
            @Override
            public DoipMessage handleHello(DoipMessage request) {
                received.complete(request);
                return super.handleHello(request);
            }
        });
        // the member list is given here: the engine's setMembers is a stand-in
        new DOAClient(client.getRouterConfig()) {
            @Override
            public void initClientFromRouter() {
            }

            @Override
            public String[] getDoipServersByRouteInfo(DoipParam doipParam) {
                return new String[]{"tcp://127.0.0.1:" + port};
            }
        }.hello("bdtest/signed", msg -> { });
        // The request as the server received it must carry a credential; the reply to the hello
        // callback is ignored.
        assertNotNull(received.get(20, TimeUnit.SECONDS).credential);
    }
}
