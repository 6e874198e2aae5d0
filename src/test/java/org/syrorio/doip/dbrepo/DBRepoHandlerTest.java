/*
 * Creates a MariaDB table with a per-run name and five rows, starts a RepoTestBed serving the db
 * repository and connects an AuditDoipClient before any test runs. Each test creates
 * database-table digital objects that point at that table and then retrieves row ranges or checks
 * refusals. Some go through the client; others call both handlers returned by handlers() directly,
 * so each case is checked on both implementations. stop() closes the bed and then drops the table.
 */
package org.syrorio.doip.dbrepo;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mysql.cj.jdbc.JdbcConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.server.RepoTestBed;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.NoneAuditConfig;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

/**
 * The database repository served by AuditedRepositoryMain, over a MariaDB table; the direct cases also
 * run the older handler org.syrorio.doip.DBRepoHandler.
 */
public class DBRepoHandlerTest {
    static final String REPO = "bdtest/db", MARIADB = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * The nanoTime suffix gives every run its own table, so a table left behind by an aborted run
     * cannot make CREATE TABLE fail.
     */
    static final String TABLE = "dbrepo_test_" + System.nanoTime();
    static RepoTestBed bed;
    static AuditDoipClient client;

    @BeforeClass
    public static void start() throws Exception {
        try (Connection conn = DriverManager.getConnection(MARIADB, "root", ""); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + TABLE + " (id INT, name VARCHAR(20))");
            // The NULL id is in the fifth row, which nullNumberIsReturnedAsNull reads at offset 4.
            st.execute("INSERT INTO " + TABLE + " VALUES (1,'one'),(2,'two'),(3,'three'),(4,'four'),(NULL,'none')");
        }
        bed = new RepoTestBed(null, REPO);
        bed.start(REPO, "db", AuditType.None, null, null);
        client = new AuditDoipClient(new NoneAuditConfig(null), null);
        // The URL comes from the bed, so the bed must be started before the client connects.
        client.connect(REPO, ClientConfig.fromUrl(bed.url(REPO)));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The bed is closed before the table it reads from is dropped.
        bed.close();
        try (Connection conn = DriverManager.getConnection(MARIADB, "root", ""); Statement st = conn.createStatement()) {
            st.execute("DROP TABLE " + TABLE);
        }
    }

    @Test
    public void retrieveReturnsRowsAsJson() throws Exception {
        DoipMessage created = client.createSync(REPO + "/new", DBTableDO.createDO(MARIADB, TABLE, "root", ""));
        assertEquals(DoipResponseCode.Success, created.header.parameters.response);
        // With offset 1 and count 2 the expected result is the rows with ids 2 and 3, which shows
        // the offset is zero-based.
        DoipMessage reply = client.sendMessageSync(DBTableDO.retrieveMsg(created.header.parameters.id, 1, 2));
        JsonArray rows = JsonParser.parseString(new String(reply.body.getDataAsDigitalObject().elements.get(0).getData()))
                .getAsJsonArray();
        // Parsed JSON trees are compared rather than strings, so the result does not depend on
        // quoting or whitespace.
        assertEquals(JsonParser.parseString("[{id:2,name:'two'},{id:3,name:'three'}]"), rows);
    }

    @Test
    public void nullNumberIsReturnedAsNull() throws Exception {
        // The handlers are called directly, with no client transport, so the create and retrieve
        // paths of both implementations are checked.
        for (RepositoryHandler handler : handlers(bed.routerURI)) {
            String id = handler.handleCreate(createMsg(DBTableDO.createDO(MARIADB, TABLE, "root", ""))).header.parameters.id;
            DoipMessage reply = handler.handleRetrieve(DBTableDO.retrieveMsg(id, 4, 1));
            // A NULL INT must come back as JSON null, not 0.
            assertEquals(JsonParser.parseString("[{id:null,name:'none'}]"),
                    JsonParser.parseString(new String(reply.body.getDataAsDigitalObject().elements.get(0).getData())));
        }
    }

    @Test
    public void unsupportedDatabaseRefused() {
        // A database other than MySQL/MariaDB is refused with Invalid.
        DoipMessage reply = client.createSync(REPO + "/new",
                DBTableDO.createDO("jdbc:postgresql://127.0.0.1:5432/test", TABLE, "postgres", ""));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
        // A MariaDB URL that sets allowLoadLocalInfile is also refused, through the client and
        // then directly on the second handler.
        reply = client.createSync(REPO + "/new", DBTableDO.createDO(MARIADB + "?allowLoadLocalInfile=true", TABLE, "root", ""));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
        reply = handlers(bed.routerURI)[1].handleCreate(createMsg(DBTableDO.createDO(MARIADB + "?allowLoadLocalInfile=true", TABLE, "root", "")));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }

    @Test
    public void helloAnswersSuccess() {
        assertEquals(DoipResponseCode.Success, client.helloSync(REPO + "/any").header.parameters.response);
        DoipMessage hello = new DoipMessageFactory.DoipMessageBuilder().createRequest(REPO + "/any", BasicOperations.Hello.getName()).create();
        assertEquals(DoipResponseCode.Success, handlers(bed.routerURI)[1].handleHello(hello).header.parameters.response);
    }

    @Test
    public void wrongPasswordGetsNoCachedConnection() {
        // Retrieving this object first opens a connection for the same URL and user.
        String good = client.createSync(REPO + "/new", DBTableDO.createDO(MARIADB, TABLE, "root", "")).header.parameters.id;
        assertEquals(DoipResponseCode.Success, client.sendMessageSync(DBTableDO.retrieveMsg(good, 0, 1)).header.parameters.response);
        String bad = client.createSync(REPO + "/new", DBTableDO.createDO(MARIADB, TABLE, "root", "wrong")).header.parameters.id;
        // Creating with the wrong password still returns an id, but retrieval must answer
        // DoNotFound, so the connection opened for the good object is not reused.
        assertEquals(DoipResponseCode.DoNotFound, client.sendMessageSync(DBTableDO.retrieveMsg(bad, 0, 1)).header.parameters.response);
    }

    static DoipMessage createMsg(DigitalObject dobj) {
        // Builds a Create request to REPO/new that carries dobj as its body, for direct handler
        // calls.
        return new DoipMessageFactory.DoipMessageBuilder().createRequest(REPO + "/new", BasicOperations.Create.getName())
                .setBody(dobj).create();
    }

    /** This handler and the older one, registering at routerURI. */
    static RepositoryHandler[] handlers(String routerURI) {
        // Each call builds its own config and IRP client, so changing routerURI does not affect
        // the running bed.
        EndpointConfig config = bed.config(REPO, AuditType.None, null, null);
        config.routerURI = routerURI;
        AuditIrpClient irp = new AuditIrpClient(config);
        // Both handlers share one IRP client; index 1 is the handler from org.syrorio.doip.
        return new RepositoryHandler[] {new DBRepoHandler(irp, REPO), new org.syrorio.doip.DBRepoHandler(irp, REPO)};
    }

    @Test
    public void failedRegistrationAnswersInvalid() throws Exception {
        // Nothing listens on a free port, so registration fails and create must answer Invalid.
        for (RepositoryHandler handler : handlers("tcp://127.0.0.1:" + RepoTestBed.freePort())) {
            DoipMessage reply = handler.handleCreate(createMsg(DBTableDO.createDO(MARIADB, TABLE, "root", "")));
            assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
        }
    }

    @Test
    public void failedRetrieveClosesItsStatement() {
        for (RepositoryHandler handler : handlers(bed.routerURI)) {
            // The table named with _missing does not exist, so create succeeds but the retrieve
            // query fails with Declined.
            String id = handler.handleCreate(createMsg(DBTableDO.createDO(MARIADB, TABLE + "_missing", "root", ""))).header.parameters.id;
            assertEquals(DoipResponseCode.Declined, handler.handleRetrieve(DBTableDO.retrieveMsg(id, 0, 1)).header.parameters.response);
            // getOrCreate returns the connection held for this id.
            Connection conn = handler instanceof DBRepoHandler ? ((DBRepoHandler) handler).getOrCreate(id)
                    : ((org.syrorio.doip.DBRepoHandler) handler).getOrCreate(id);
            // Casting to the Connector/J connection lets the test count open statements; zero
            // means the failed query's statement was closed.
            assertEquals(0, ((JdbcConnection) conn).getActiveStatementCount());
        }
    }
}
