package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps one integer audit rule type per doId, in a table the caller names; the name is passed
 * through formatTableName first.
 */
public class DOAuditRuleDB extends BasicDB {
    public DOAuditRuleDB(String driver, String url, String user, String pwd) {
        super(driver, url, user, pwd);
    }

    /**
     * Returns true whenever no SQLException escapes; the number of affected rows is never
     * reported.
     */
    public boolean add(String tableName, DOAuditRule doAuditRule) throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();
        String sql = "insert into ? values (?, ?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));
        ps.setString(2, doAuditRule.doId);
        ps.setInt(3, doAuditRule.type);
        statement.executeUpdate(sql);
        return true;
    }

    public boolean remove(String tableName, String doId) throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();
        String sql = "delete from ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));
        ps.setString(2, "doId");
        ps.setString(3, doId);
        statement.executeUpdate(sql);
        return true;
    }

    /**
     * Changes only the type column of the row with the matching doId; the doId key itself is never
     * rewritten.
     */
    public boolean modify(String tableName, DOAuditRule doAuditRule) throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();
        String sql = "update ? set ? = ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, formatTableName(tableName));
        ps.setString(2, "type");
        ps.setInt(3, doAuditRule.type);
        ps.setString(4, "doId");
        ps.setString(5, doAuditRule.doId);
        statement.executeUpdate(sql);
        return true;
    }

    /**
     * Reads the type value from column 1 of the result for the given doId.
     */
    public int retrieve(String tableName, String doId) throws SQLException {
        Connection conn = getConn();
        Statement statement = conn.createStatement();
        String sql = "select ? from ? where ? = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, "type");
        ps.setString(2, formatTableName(tableName));
        ps.setString(3, "doId");
        ps.setString(4, doId);
        ResultSet resultSet = statement.executeQuery(sql);
        return resultSet.getInt(1);
    }

}
