/*
 * Stores audit rules, each a doId paired with an integer type, in a caller-named table reached
 * through the BasicDB connection helpers. Each method opens its own connection and prepared
 * statement in try-with-resources, so both are closed even when the statement throws, and every
 * SQLException goes to the caller.
 */
package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DOAuditRuleDB extends BasicDB {
    public DOAuditRuleDB(String driver, String url, String user, String pwd) {
        super(driver, url, user, pwd);
    }

    public boolean add(String tableName, DOAuditRule doAuditRule) throws SQLException {
        // The insert names no columns, so the table must have exactly two columns, in the order
        // doId then type.
        String sql = "insert into " + formatTableName(tableName) + " values (?, ?)";
        try (Connection conn = getConn(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, doAuditRule.doId);
            ps.setInt(2, doAuditRule.type);
            ps.executeUpdate();
            // True is returned whenever the statement does not throw. Remove and modify likewise
            // return true even when no row has the given doId.
            return true;
        }
    }

    public boolean remove(String tableName, String doId) throws SQLException {
        String sql = "delete from " + formatTableName(tableName) + " where doId = ?";
        try (Connection conn = getConn(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, doId);
            ps.executeUpdate();
            return true;
        }
    }

    public boolean modify(String tableName, DOAuditRule doAuditRule) throws SQLException {
        String sql = "update " + formatTableName(tableName) + " set type = ? where doId = ?";
        try (Connection conn = getConn(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, doAuditRule.type);
            ps.setString(2, doAuditRule.doId);
            ps.executeUpdate();
            return true;
        }
    }

    public int retrieve(String tableName, String doId) throws SQLException {
        String sql = "select type from " + formatTableName(tableName) + " where doId = ?";
        try (Connection conn = getConn(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, doId);
            ResultSet resultSet = ps.executeQuery();
            // No row for doId: getInt then throws an SQLException.
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

}
