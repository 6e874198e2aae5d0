/*
 * End-to-end tests of the audit features. A RepoTestBed starts an audit repository and several
 * audited repositories, and the tests reach them through AuditDoipClient and AuditDoaClient.
 * startAll first runs the audit_original_log SQL script on the local PostgreSQL database. It then
 * starts repositories with audit types None, OnlyHash and WithOriginal, plus one tied to a
 * generated SM2 owner key. FRONT and PORTLESS get servers only when delegating runs. awaitLog
 * polls the audit repository's log object until a matching log appears, and stopAll closes the bed
 * after all tests.
 */
package org.syrorio.doip.audit.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.config.FileStorage;
import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.audit.writer.AuditDOEventLog;
import org.syrorio.doip.audit.writer.AuditEventLog;
import org.syrorio.doip.audit.writer.AuditRepo;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.CustomEventWriter;
import org.syrorio.doip.audit.writer.NoneAuditConfig;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.doip.codec.NaiveEnvelopeToDoMessage;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.doipServer.DoipServer;
import org.syrorio.doip.endpoint.doipServer.DoipServerImpl;
import org.syrorio.doip.endpoint.server.DoipListenerConfig;
import org.syrorio.doip.endpoint.server.DoipServiceInfo;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.zz.gmhelper.SM2KeyPair;
import org.zz.gmhelper.SM2Util;

/** The audit features, each through AuditedRepositoryMain, the IRP router, an audit repository and PostgreSQL. */
public class AuditedRepositoryMainTest {
    /**
     * Repository identifiers. AUDIT receives the logs, and FRONT and PORTLESS are served only by
     * the proxies that delegating starts.
     */
    static final String AUDIT = "bdtest/auditrepo", HASHED = "bdtest/hashed", ORIGINAL = "bdtest/original",
            OWNED = "bdtest/owned", FRONT = "bdtest/front", PORTLESS = "bdtest/portless";
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    static RepoTestBed bed;
    /**
     * Generated once per class run. Only clients signing with this pair may change OWNED's audit
     * config.
     */
    static SM2KeyPair owner = SM2Util.generateSM2KeyPair();

    @BeforeClass
    public static void startAll() throws Exception {
        // Prepares the table that ORIGINAL's config names for raw logs, before that repository
        // starts.
        try (Connection conn = DriverManager.getConnection(PG, "postgres", "")) {
            conn.createStatement().execute(new String(AuditedRepositoryMainTest.class
                    .getResourceAsStream("/sql/audit_original_log.sql").readAllBytes(), StandardCharsets.UTF_8));
        }
        bed = new RepoTestBed(AUDIT, AUDIT, HASHED, ORIGINAL, OWNED, FRONT, PORTLESS);
        bed.start(AUDIT, "simple", AuditType.None, null, null);
        bed.start(HASHED, "byte", AuditType.OnlyHash, null, null);
        // JsonParser.parseString is lenient, so the unquoted keys and single-quoted strings are
        // accepted. The config points WithOriginal at the same database, with audit_original_log
        // for logs and audit_rule for rules.
        JsonObject db = JsonParser.parseString("{originalDBConfig:{driverClass:'org.postgresql.Driver',url:'" + PG
                + "',user:'postgres',password:'',auditLogTableName:'audit_original_log',auditRuleTableName:'audit_rule'}}")
                .getAsJsonObject();
        bed.start(ORIGINAL, "byte", AuditType.WithOriginal, db, null);
        // Started with owner, which makes OWNED the repository whose config only that key pair may
        // change.
        bed.start(OWNED, "byte", AuditType.OnlyHash, null, owner);
    }

    @AfterClass
    public static void stopAll() {
        bed.close();
    }

    static AuditDoipClient client(String repo, SM2KeyPair keys) {
        // The client audits nothing itself. A signer is attached only when keys are given, and the
        // owner check in auditConfigUpdateOnlyByOwner depends on this.
        AuditDoipClient client = new AuditDoipClient(new NoneAuditConfig(null), keys == null ? null : new SM2Signer(keys));
        client.connect(repo, ClientConfig.fromUrl(bed.url(repo)));
        return client;
    }

    static DoipMessage hello(String id) {
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(id, BasicOperations.Hello.getName()).create();
    }

    /**
     * Runs the action until the audit repository's log object holds a log that passes the test. The object keeps
     * only the latest log, so a log arriving at the same time from elsewhere may replace it: then the action runs again.
     */
    static JsonObject awaitLog(Runnable action, Predicate<JsonObject> test) throws Exception {
        AuditDoipClient audit = client(AUDIT, null);
        // Up to 500 polls 20 ms apart, so about 10 seconds plus retrieval time. The action reruns
        // at polls 0, 100, 200, 300 and 400, so it is sent at most five times.
        for (int i = 0; i < 500; i++) {
            if (i % 100 == 0) action.run();
            DoipMessage reply = audit.retrieveSync(RepoTestBed.auditDoid(AUDIT), null, true);
            // A failed retrieve, or a log object without auditLog, counts as not yet arrived.
            JsonObject attributes = reply.header.parameters.response == DoipResponseCode.Success
                    ? reply.body.getDataAsDigitalObject().attributes : null;
            if (attributes != null && attributes.has("auditLog") && test.test(attributes.getAsJsonObject("auditLog")))
                return attributes.getAsJsonObject("auditLog");
            Thread.sleep(20);
        }
        throw new AssertionError("no such log reached the audit repository");
    }

    static Predicate<JsonObject> dataId(String id) {
        // Matches logs whose doid.do_data_id equals id. The tests send to REPO/probe and expect
        // just probe here.
        return log -> log.has("doid") && id.equals(log.getAsJsonObject("doid").get("do_data_id").getAsString());
    }

    /** A config file named without a folder, as the test clients take it, is read from the working folder. */
    @Test
    public void configGivenByBareFileNameIsRead() {
        // Needs alitestclient.json in the working folder, with bdoId set to bdtest/dolDDO.
        assertEquals("bdtest/dolDDO", new FileStorage("alitestclient.json").load().get("bdoId").getAsString());
    }

    @Test
    public void helloAnswersVersionAndAuditConfig() {
        DoipMessage reply = client(HASHED, null).helloSync(HASHED);
        assertEquals(DoipResponseCode.Success, reply.header.parameters.response);
        // Hello must report the repository version and the name of its current audit type.
        assertEquals("auto_audit_repo_v_0.8.6", reply.header.parameters.attributes.get("version").getAsString());
        assertEquals("OnlyHash", reply.header.parameters.attributes.get("auditConfig").getAsString());
    }

    @Test
    public void auditConfigUpdateOnlyByOwner() {
        AuditRepo repo = new AuditRepo(RepoTestBed.auditDoid(AUDIT), bed.url(AUDIT));
        // A freshly generated pair is not the owner's, so the update is refused and the config
        // stays OnlyHash.
        String refused = AutoAuditDO.updateAuditConfig(OWNED, repo, AuditType.None, new JsonObject(),
                client(OWNED, SM2Util.generateSM2KeyPair()));
        assertEquals("invalid keypair", refused);
        assertEquals("OnlyHash", client(OWNED, null).helloSync(OWNED).header.parameters.attributes.get("auditConfig").getAsString());
        AuditDoipClient ownerClient = client(OWNED, owner);
        // Leaves OWNED at None for the rest of the run.
        assertEquals("success", AutoAuditDO.updateAuditConfig(OWNED, repo, AuditType.None, new JsonObject(), ownerClient));
        assertEquals(AuditType.None,
                AutoAuditDO.getAuditTypeFromRespMessage(ownerClient.sendMessageSync(AutoAuditDO.getRepoAuditType(OWNED))));
    }

    @Test
    public void onlyHashLogReachesAuditRepository() throws Exception {
        // nanoTime makes the probe unique, so an older log from this test cannot satisfy the
        // predicate.
        String probe = "probe" + System.nanoTime();
        AuditDoipClient client = client(HASHED, null);
        JsonObject log = awaitLog(() -> client.sendMessageSync(hello(HASHED + "/" + probe)), dataId(probe));
        assertEquals(BasicOperations.Hello.getName(), log.get("op").getAsString());
        assertEquals(HASHED, log.getAsJsonObject("server").get("server_doid").getAsString());
    }

    @Test
    public void withOriginalStoresRawPairInPostgres() throws Exception {
        String probe = "probe" + System.nanoTime();
        AuditDoipClient client = client(ORIGINAL, null);
        JsonObject log = awaitLog(() -> client.sendMessageSync(hello(ORIGINAL + "/" + probe)), dataId(probe));
        // The log carries only hashes. They locate the stored raw pair, polled up to 100 times 20
        // ms apart because the database write may land after the log.
        String req = log.get("request_hash").getAsString(), resp = log.get("response_hash").getAsString();
        boolean found = false;
        for (int i = 0; i < 100 && !found; i++, Thread.sleep(20))
            found = AutoAuditDO.matchInOriginDB(ORIGINAL, req, resp, client);
        assertTrue(found);
        DigitalObject pair = AutoAuditDO.getOriginalLogByHash(ORIGINAL, req, resp, client);
        // The first element holds the request in envelope form. Decoding it back must yield the
        // probe request's identifier.
        DoipMessage rawRequest = new NaiveEnvelopeToDoMessage()
                .byteBufToMessage(Unpooled.wrappedBuffer(pair.elements.get(0).getData()));
        assertEquals(ORIGINAL + "/" + probe, rawRequest.header.parameters.id);
        assertEquals(2, pair.elements.size());
    }

    @Test
    public void doaClientReachesObjectByDoidAndFollowsDelegate() throws Exception {
        // Ten bytes are stored, so hello on the new object is expected to report size 10.
        DoipMessage created = client(HASHED, null).createSync(HASHED + "/new", "0123456789".getBytes(StandardCharsets.UTF_8));
        String doid = created.header.parameters.id;
        AuditDoaClient doa = new AuditDoaClient("bdtest/client", bed.config(null, null, null, null), null);
        assertEquals("10", doa.sendRawMessageSync(hello(doid), 5000).header.parameters.attributes.get("size").getAsString());

        delegating(FRONT, "port", bed.ports.get(HASHED)); // sends every request on to HASHED
        // Sent to FRONT, the DOA client must follow the port attribute to HASHED and return the
        // same size.
        CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
        doa.sendRawMessageToRepo(FRONT, hello(doid), reply::complete);
        assertEquals("10", reply.get(5, TimeUnit.SECONDS).header.parameters.attributes.get("size").getAsString());
    }

    /** Starts a repository on repo's port that answers every request DelegateRequired with one attribute. */
    static void delegating(String repo, String attribute, Number value) throws Exception {
        // The proxy answers every RepositoryHandler method with DelegateRequired carrying only the
        // given attribute, taking args[0] as the request message.
        RepositoryHandler front = (RepositoryHandler) Proxy.newProxyInstance(RepositoryHandler.class.getClassLoader(),
                new Class<?>[] {RepositoryHandler.class}, (proxy, method, args) -> new DoipMessageFactory.DoipMessageBuilder()
                        .createResponse(DoipResponseCode.DelegateRequired, (DoipMessage) args[0])
                        .addAttributes(attribute, value).create());
        DoipServer frontServer = DoipServerImpl.createDoipServer(
                new DoipServiceInfo(repo, null, null, List.of(new DoipListenerConfig(bed.url(repo), "2.1"))));
        frontServer.setRepositoryHandler(front);
        frontServer.start();
        // Registered with the bed, which stopAll closes.
        bed.add(frontServer);
    }

    @Test
    public void doaClientAnswersDelegateWithoutPort() throws Exception {
        // Only version is given and there is no port to follow, so the client must hand back the
        // DelegateRequired reply itself.
        delegating(PORTLESS, "version", 2);
        CompletableFuture<DoipMessage> reply = new CompletableFuture<>();
        new AuditDoaClient("bdtest/client", bed.config(null, null, null, null), null)
                .sendRawMessageToRepo(PORTLESS, hello(PORTLESS + "/x"), reply::complete);
        assertEquals(DoipResponseCode.DelegateRequired, reply.get(5, TimeUnit.SECONDS).header.parameters.response);
    }

    @Test
    public void doaClientAnswersUnresolvableDoid() throws Exception {
        AuditDoaClient doa = new AuditDoaClient("bdtest/client", bed.config(null, null, null, null), null);
        // A DOID that resolves nowhere must produce a local reply whose localError attribute is
        // connectFailed.
        assertEquals("connectFailed", doa.sendRawMessageSync(hello("nosuch"), 5000).header.parameters.attributes.get("localError").getAsString());
    }

    @Test
    public void customEventsReachAuditRepository() throws Exception {
        CustomEventWriter writer = new CustomEventWriter(
                AuditConfig.newInstance(new AuditRepo(RepoTestBed.auditDoid(AUDIT), bed.url(AUDIT)), AuditType.OnlyHash, null));
        // A plain event must appear in the audit repository with eventType event.
        awaitLog(() -> writer.writeEvent(new AuditEventLog()),
                log -> log.has("eventType") && "event".equals(log.get("eventType").getAsString()));
        AuditDOEventLog doEvent = new AuditDOEventLog();
        doEvent.target = "probe" + System.nanoTime();
        // A log without target compares against null and never matches. The unique target picks
        // out this DO event, whose eventType must be do_event.
        JsonObject log = awaitLog(() -> writer.writeDoEvent(doEvent), l -> doEvent.target.equals(l.has("target") ? l.get("target").getAsString() : null));
        assertEquals("do_event", log.get("eventType").getAsString());
    }
}
