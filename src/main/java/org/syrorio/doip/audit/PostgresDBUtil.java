/*
 * Stores audit log entries keyed by request and response hashes, with both messages as strings, in
 * a caller-named table. Each method opens a connection in try-with-resources, so it is closed on
 * every exit, then prepares and runs one statement. The outcome comes back through the return
 * value: true or a list on success, and false or null after printing any exception. Every method
 * declares SQLException, but each catch block takes any Exception, so the bodies throw nothing to
 * the caller.
 */
package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.syrorio.doip.audit.writer.AuditLog;

public class PostgresDBUtil extends BasicDB {
    public PostgresDBUtil(String driver, String url, String user, String pwd) {
        super(driver, url, user, pwd);
    }

    public boolean add(String tableName, String req_hash, String req_msg, String resp_hash, String resp_msg) throws SQLException {
        try (Connection conn = getConn()) {
            // Columns are listed explicitly, so the insert does not depend on the table's column
            // order.
            String sql = "insert into " + formatTableName(tableName) + " (req_hash, req_msg, resp_hash, resp_msg ) values (?, ?, ?, ?)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, req_msg);
            ps.setString(3, resp_hash);
            ps.setString(4, resp_msg);
            ps.executeUpdate();
            // True follows any statement that ran without throwing; delete and update below return
            // true even when no row matched both hashes.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // delete one audit log
    public boolean delete(String tableName, String req_hash, String resp_hash) throws SQLException {
        try (Connection conn = getConn()) {
            String sql = "delete from " + formatTableName(tableName) + " where req_hash=? and resp_hash=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, resp_hash);
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // update one audit
    public boolean update(String tableName, String req_hash, String req_msg, String resp_hash, String resp_msg) throws SQLException {
        try (Connection conn = getConn()) {
            String sql = "update " + formatTableName(tableName) + " set req_msg=?, resp_msg=? where req_hash=? and resp_hash=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_msg);
            ps.setString(2, resp_msg);
            ps.setString(3, req_hash);
            ps.setString(4, resp_hash);
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // get audit list
    public List<AuditLog> query(String tableName, String req_hash, String resp_hash) throws SQLException {
        try (Connection conn = getConn()) {
            String sql = "select * from " + formatTableName(tableName) + " where req_hash=? and resp_hash=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, resp_hash);
            ResultSet rs = ps.executeQuery();
            List<AuditLog> ret = new ArrayList<>();
            // One AuditLog is added per matching row, so the list length equals the number of rows
            // with both hashes. An empty list means no match, while null means the query failed.
            while (rs.next()) {
                AuditLog auditLog = new AuditLog();
                ret.add(auditLog);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
