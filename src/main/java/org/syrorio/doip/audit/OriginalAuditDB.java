/*
 * Persists raw audit records keyed by a request-hash and response-hash pair. Request and response
 * bytes are stored as Base64 text, alongside a protocol message string and a creation timestamp.
 * The write and delete methods report affected row counts, retrieve rebuilds AuditOriginalLog
 * objects, and isExist tests for a matching row. Every method opens a fresh connection through
 * BasicDB and handles its own failures, printing the stack trace and signalling them through the
 * return value. modify catches only SQLException.
 */
package org.syrorio.doip.audit;

import com.google.gson.Gson;
import com.nimbusds.jose.util.Base64;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.syrorio.doip.audit.writer.AuditOriginalLog;

public class OriginalAuditDB extends BasicDB {
    public OriginalAuditDB(String driver, String url, String user, String pwd) {
        super(driver, url, user, pwd);
    }

    /**
     * Encodes bytes as standard Base64 text so they fit a string column, and toByteArray reverses
     * it. For example, bytes 0x01 0x02 become "AQI=" and decode back to the same two bytes.
     */
    public String toString(byte[] msg) {
        return Base64.encode(msg).toString();
    }

    public byte[] toByteArray(String msg) {
        return Base64.from(msg).decode();
    }

    public int add(String tableName, String req_hash, byte[] req_msg, String resp_hash, byte[] resp_msg, String protocal_msg) {
        try {
            Connection conn = getConn();
            String sql = "insert into " + formatTableName(tableName) + "(req_hash, req_msg, resp_hash, resp_msg, protocal_msg, create_time) values (?, ?, ?, ?, ?, ?)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, toString(req_msg));
            ps.setString(3, resp_hash);
            ps.setString(4, toString(resp_msg));
            ps.setString(5, protocal_msg);
            // The timestamp comes from the JVM clock at insert time, so create_time records when
            // the row was written; removeByTime can later compare against that value.
            ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            int count = ps.executeUpdate();
            ps.close();
            conn.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int remove(String tableName, String req_hash, String resp_hash) {
        try {
            Connection conn = getConn();
            String sql = "delete from " + formatTableName(tableName) + " where req_hash = ? and resp_hash = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, resp_hash);
            int count = ps.executeUpdate();
            ps.close();
            conn.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // delete audit before ...
    public int removeByTime(String tableName, String field, long timeStamp) {
        try {
            Connection conn = getConn();
            // field is written into the SQL text as given, so it must name a timestamp column such
            // as create_time. timeStamp is read as epoch milliseconds, so 0 compares against the
            // start of 1970.
            String sql = "delete from " + formatTableName(tableName) + " where " + field + " < ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setTimestamp(1, new Timestamp(timeStamp));
            int count = ps.executeUpdate();
            ps.close();
            conn.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            // Failure returns -1, unlike the 0 returned elsewhere, so callers can tell a failed
            // delete from one that matched nothing.
            return -1;
        }
    }


    public int modify(String tableName, String req_hash, byte[] req_msg, String resp_hash, byte[] resp_msg, String protocal_msg) {
        try {
            Connection conn = getConn();
            // Besides replacing both messages, the update refreshes create_time, so a modified
            // record counts as newly written for removeByTime.
            String sql = "update " + formatTableName(tableName) + " set req_msg = ?, resp_msg = ?, protocal_msg = ?, create_time = ? where req_hash = ? and resp_hash = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, toString(req_msg));
            ps.setString(2, toString(resp_msg));
            ps.setString(3, protocal_msg);
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.setString(5, req_hash);
            ps.setString(6, resp_hash);
            int count = ps.executeUpdate();
            ps.close();
            conn.close();
            return count;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<AuditOriginalLog> retrieve(String tableName, String req_hash, String resp_hash) {
        try {
            Connection conn = getConn();
            String sql = "select * from " + formatTableName(tableName) + " where req_hash = ? and resp_hash = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, resp_hash);
            ResultSet rs = ps.executeQuery();
            List<AuditOriginalLog> auditOriginalLogList = new ArrayList<>();
            while (rs.next()) {
                byte[] req_msg = toByteArray(rs.getString("req_msg"));
                byte[] resp_msg = toByteArray(rs.getString("resp_msg"));
                String protocal_msg = rs.getString("protocal_msg");
                // The protocol message is parsed as JSON into the log object. The two byte fields
                // are then overwritten with the decoded columns, so the stored messages win over
                // any same-named JSON keys.
                AuditOriginalLog auditOriginalLog = new Gson().fromJson(protocal_msg, AuditOriginalLog.class);
                auditOriginalLog.req_msg = req_msg;
                auditOriginalLog.resp_msg = resp_msg;
                auditOriginalLogList.add(auditOriginalLog);
            }
            ps.close();
            conn.close();
            return auditOriginalLogList;
        } catch (Exception e) {
            e.printStackTrace();
            // Null, not an empty list, signals failure; an empty list means no row matched both
            // hashes.
            return null;
        }
    }

    public boolean isExist(String tableName, String req_hash, String resp_hash) {
        boolean status = false;
        try {
            Connection conn = getConn();
            String sql = "select * from " + formatTableName(tableName) + " where req_hash = ? and resp_hash = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, req_hash);
            ps.setString(2, resp_hash);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                status = true;
            }
            ps.close();
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally makes status the result in every case: false when no row
            // matched or when the query failed.
            return status;
        }
    }
}
