/*
 * Keeps audit rules per repository in a caller-named table with columns repoId, type, displayname
 * and description. add, modify and remove return the affected row count and 0 on any exception, so
 * 0 means either no match or a failure; retrieve returns one repository's rules and retrieveAll
 * groups all rows by repoId. Each method opens its own connection from getConn and closes
 * statement and connection after the statement succeeds.
 */
package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditRuleDB extends BasicDB {

  public AuditRuleDB(String driverClass, String url, String user, String password) {
    super(driverClass, url, user, password);
  }

  /**
   * Inserts one row; a repository can hold several rules, since nothing here checks for an
   * existing repoId.
   */
  public int add(String tableName, String repoId, AuditRule auditRule) {
    try {
      Connection conn = getConn();
      String sql =
          "insert into " + formatTableName(tableName) + " (repoId, type, displayname, description)" +
              " values (?, ?, ?, ?)";
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, repoId);
      ps.setInt(2, auditRule.type);
      ps.setString(3, auditRule.displayname);
      ps.setString(4, auditRule.description);
      int count = ps.executeUpdate();
      ps.close();
      conn.close();
      return count;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Deletes all rules of the repository at once.
   */
  public int remove(String tableName, String repoId) {
    try {
      Connection conn = getConn();
      String sql = "delete from " + formatTableName(tableName) + " where repoId = ?";
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, repoId);
      int count = ps.executeUpdate();
      ps.close();
      conn.close();
      return count;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Every row with this repoId gets the same three values, so a repository with several rules ends
   * up with identical ones.
   */
  public int modify(String tableName, String repoId, AuditRule auditRule) {
    try {
      Connection conn = getConn();
      String sql =
          "update " + formatTableName(tableName) + " set type = ?, displayname = ?, description = " +
              "? where repoId = ?";
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setInt(1, auditRule.type);
      ps.setString(2, auditRule.displayname);
      ps.setString(3, auditRule.description);
      ps.setString(4, repoId);
      int count = ps.executeUpdate();
      ps.close();
      conn.close();
      return count;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Each row holds one rule in the columns add writes (type, displayname, description). Returns
   * an empty list when no row matches and null on failure.
   */
  public List<AuditRule> retrieve(String tableName, String repoId) {
    try {
      Connection conn = getConn();
      String sql = "select * from " + formatTableName(tableName) + " where repoId = ?";
      PreparedStatement ps = conn.prepareStatement(sql);
      ps.setString(1, repoId);
      ResultSet resultSet = ps.executeQuery();
      List<AuditRule> auditRuleList = new ArrayList<>();
      // Columns are read by name, so their order in the table does not matter here.
      while (resultSet.next()) {
        auditRuleList.add(new AuditRule(resultSet.getInt("type"), resultSet.getString("displayname"),
            resultSet.getString("description")));
      }
      ps.close();
      conn.close();
      return auditRuleList;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null on failure and an empty map for an empty table; repository order follows HashMap
   * and is unspecified.
   */
  public Map<String, List<AuditRule>> retrieveAll(String tableName) {
    try {
      Connection conn = getConn();
      String sql = "select * from " + formatTableName(tableName);
      PreparedStatement ps = conn.prepareStatement(sql);
      ResultSet resultSet = ps.executeQuery();
      Map<String, List<AuditRule>> ret = new HashMap<>();
      while (resultSet.next()) {
        String repoId = resultSet.getString("repoId");
        AuditRule auditRule = new AuditRule(resultSet.getInt("type"), resultSet.getString("displayname"),
            resultSet.getString("description"));
        // computeIfAbsent creates the list on a repository's first row, so rows of one repository
        // keep the order the query returned them in.
        ret.computeIfAbsent(repoId, k -> new ArrayList<>()).add(auditRule);
      }
      ps.close();
      conn.close();
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
