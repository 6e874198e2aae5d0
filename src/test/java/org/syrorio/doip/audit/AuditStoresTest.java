/*
 * Integration tests for four SQL audit stores against a local PostgreSQL database named test,
 * logged in as postgres with an empty password. createTables drops and recreates one table per
 * store before the tests, and dropTables removes them afterwards. Each store gets URL, whose
 * ApplicationName parameter tags its sessions, so openConnections can check through
 * pg_stat_activity that the store closed what it opened. The helpers sql and count connect through
 * the untagged PG, so their own sessions are not counted.
 */
package org.syrorio.doip.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SQL audit stores against PostgreSQL, each on its own table. */
public class AuditStoresTest {
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test", APP = "audit_t_stores", DRIVER = "org.postgresql.Driver";
    static final String URL = PG + "?ApplicationName=" + APP;

    /**
     * Runs every statement in order on one connection, which try-with-resources closes at the end.
     */
    static void sql(String... statements) throws SQLException {
        try (Connection conn = DriverManager.getConnection(PG, "postgres", "")) {
            for (String statement : statements)
                conn.createStatement().execute(statement);
        }
    }

    @BeforeClass
    public static void createTables() throws SQLException {
        // Dropping first clears tables left by a run that ended before dropTables.
        dropTables();
        sql("create table audit_t_log (requestHash text, requestMsg text, responseHash text, responseMsg text)",
                "create table audit_t_dorule (doId text, type int)",
                "create table audit_t_pg (req_hash text, req_msg text, resp_hash text, resp_msg text)",
                "create table audit_t_rule (repoId text, type int, displayname text, description text)");
    }

    @AfterClass
    public static void dropTables() throws SQLException {
        // One statement drops all four tables, and if exists keeps it from failing when some are
        // already gone.
        sql("drop table if exists audit_t_log, audit_t_dorule, audit_t_pg, audit_t_rule");
    }

    static int count(String from) throws SQLException {
        try (Connection conn = DriverManager.getConnection(PG, "postgres", "")) {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + from);
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Connections that the stores left open (they connect with the application name APP). */
    static int openConnections() throws Exception {
        int open = -1;
        // Polls up to 50 times, 20 ms apart (about a second), so closing sessions have time to
        // leave pg_stat_activity. It returns the last count, so anything above 0 means sessions
        // stayed open. The body runs at least once, so -1 never comes back.
        for (int i = 0; i < 50 && open != 0; i++, Thread.sleep(20))
            open = count("pg_stat_activity where application_name = '" + APP + "'");
        return open;
    }

    @Test
    public void auditLogDBStoresChangesAndRemovesAndCloses() throws Exception {
        AuditLogDB db = new AuditLogDB(DRIVER, URL, "postgres", "");
        // One row with request hash rq and response hash rs. Its response message is changed, the
        // row is read back with the new message and then removed, so a lookup by rs finds nothing.
        assertTrue(db.add("audit_t_log", "rq", "request", "rs", "response"));
        assertTrue(db.modify("audit_t_log", "rs", "response2", false, false));
        assertEquals("{\"requestMsg\":\"request\",\"responseMsg\":\"response2\"}", db.retrieve("audit_t_log", "rq", true).toString());
        assertTrue(db.remove("audit_t_log", "rq", true));
        assertNull(db.retrieve("audit_t_log", "rs", false));
        assertEquals(0, openConnections());
    }

    @Test
    public void doAuditRuleDBStoresChangesAndRemovesAndCloses() throws Exception {
        DOAuditRuleDB db = new DOAuditRuleDB(DRIVER, URL, "postgres", "");
        DOAuditRule rule = new DOAuditRule();
        rule.doId = "bdtest/x";
        rule.type = 1;
        // The same rule object is switched to type 2 and written again, so retrieve must report 2
        // rather than 1.
        db.add("audit_t_dorule", rule);
        rule.type = 2;
        db.modify("audit_t_dorule", rule);
        assertEquals(2, db.retrieve("audit_t_dorule", "bdtest/x"));
        db.remove("audit_t_dorule", "bdtest/x");
        assertEquals(0, count("audit_t_dorule"));
        assertEquals(0, openConnections());
    }

    @Test
    public void postgresDBUtilStoresChangesAndDeletesAndCloses() throws Exception {
        PostgresDBUtil db = new PostgresDBUtil(DRIVER, URL, "postgres", "");
        assertTrue(db.add("audit_t_pg", "rq", "a", "rs", "b"));
        // The row matched by rq and rs is rewritten, so exactly one row still matches. delete then
        // leaves none.
        assertTrue(db.update("audit_t_pg", "rq", "a2", "rs", "b2"));
        assertEquals(1, db.query("audit_t_pg", "rq", "rs").size());
        assertTrue(db.delete("audit_t_pg", "rq", "rs"));
        assertEquals(0, db.query("audit_t_pg", "rq", "rs").size());
        assertEquals(0, openConnections());
    }

    @Test
    public void auditRuleDBReadsTheRulesAddWrote() {
        // Uses the untagged PG and checks no sessions. Both rules were added under one repository
        // and must come back in insertion order from retrieve and from retrieveAll.
        AuditRuleDB db = new AuditRuleDB(DRIVER, PG, "postgres", "");
        db.add("audit_t_rule", "bdtest/repo1", new AuditRule(1, "hash", "only hashes"));
        db.add("audit_t_rule", "bdtest/repo1", new AuditRule(2, "original", "raw pairs too"));
        String both = "[{\"type\":1,\"displayname\":\"hash\",\"description\":\"only hashes\"},"
                + "{\"type\":2,\"displayname\":\"original\",\"description\":\"raw pairs too\"}]";
        assertEquals(both, new Gson().toJson(db.retrieve("audit_t_rule", "bdtest/repo1")));
        assertEquals(both, new Gson().toJson(db.retrieveAll("audit_t_rule").get("bdtest/repo1")));
    }
}
