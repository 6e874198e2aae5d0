package org.syrorio.doip.dbrepo;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.server.RepoTestBed;
import org.syrorio.doip.audit.writer.AuditType;
import org.syrorio.doip.audit.writer.NoneAuditConfig;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.client.ClientConfig;

/** The database repository served by AuditedRepositoryMain, over a MariaDB table. */
public class DBRepoHandlerTest {
    static final String REPO = "bdtest/db", MARIADB = "jdbc:mysql://127.0.0.1:3306/test";
    static final String TABLE = "dbrepo_test_" + System.nanoTime();
    static RepoTestBed bed;
    static AuditDoipClient client;

    @BeforeClass
    public static void start() throws Exception {
        try (Connection conn = DriverManager.getConnection(MARIADB, "root", ""); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + TABLE + " (id INT, name VARCHAR(20))");
            st.execute("INSERT INTO " + TABLE + " VALUES (1,'one'),(2,'two'),(3,'three'),(4,'four')");
        }
        bed = new RepoTestBed(null, REPO);
        bed.start(REPO, "db", AuditType.None, null, null);
        client = new AuditDoipClient(new NoneAuditConfig(null), null);
        client.connect(REPO, ClientConfig.fromUrl(bed.url(REPO)));
    }

    @AfterClass
    public static void stop() throws Exception {
        bed.close();
        try (Connection conn = DriverManager.getConnection(MARIADB, "root", ""); Statement st = conn.createStatement()) {
            st.execute("DROP TABLE " + TABLE);
        }
    }

    @Test
    public void retrieveReturnsRowsAsJson() throws Exception {
        DoipMessage created = client.createSync(REPO + "/new", DBTableDO.createDO(MARIADB, TABLE, "root", ""));
        assertEquals(DoipResponseCode.Success, created.header.parameters.response);
        DoipMessage reply = client.sendMessageSync(DBTableDO.retrieveMsg(created.header.parameters.id, 1, 2));
        JsonArray rows = JsonParser.parseString(new String(reply.body.getDataAsDigitalObject().elements.get(0).getData()))
                .getAsJsonArray();
        assertEquals(JsonParser.parseString("[{id:2,name:'two'},{id:3,name:'three'}]"), rows);
    }

    @Test
    public void unsupportedDatabaseRefused() {
        DoipMessage reply = client.createSync(REPO + "/new",
                DBTableDO.createDO("jdbc:postgresql://127.0.0.1:5432/test", TABLE, "postgres", ""));
        assertEquals(DoipResponseCode.Invalid, reply.header.parameters.response);
    }
}
