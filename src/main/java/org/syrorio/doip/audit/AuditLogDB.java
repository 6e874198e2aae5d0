/*
 * Stores request/response message pairs with their hashes in a caller-named table through JDBC.
 * Rows are positional: requestHash, requestMsg, responseHash, responseMsg, matching the four-value
 * insert and the column indexes 2 and 4 read by retrieve. Each method takes a fresh connection
 * from getConn and closes it via try-with-resources; the table name goes through formatTableName
 * while values are bound as parameters.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AuditLogDB extends BasicDB {
  public AuditLogDB(String driverClass, String url, String user, String password) {
    super(driverClass, url, user, password);
  }

  public boolean add(
      String tableName,
      String requestHash,
      String requestMsg,
      String responseHash,
      String responseMsg) {
    try (Connection conn = getConn();
        PreparedStatement ps =
            conn.prepareStatement("insert into " + formatTableName(tableName) + " values (?, ?, ?, ?)")) {
      ps.setString(1, requestHash);
      ps.setString(2, requestMsg);
      ps.setString(3, responseHash);
      ps.setString(4, responseMsg);
      ps.executeUpdate();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean remove(String tableName, String hash, boolean isRequestHash) {
    // The flag only picks which hash column to match; all matching rows are deleted, and true is
    // returned even when none matched.
    String hashColumn = isRequestHash ? "requestHash" : "responseHash";
    try (Connection conn = getConn();
        PreparedStatement ps = conn.prepareStatement(
            "delete from " + formatTableName(tableName) + " where " + hashColumn + " = ?")) {
      ps.setString(1, hash);
      ps.executeUpdate();
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean modify(
      String tableName, String hash, String msg, boolean isRequestHash, boolean isRequestMsg) {
    String hashColumn = isRequestHash ? "requestHash" : "responseHash";
    // The two flags are independent, e.g. a request hash can select the row whose responseMsg is
    // replaced.
    String msgColumn = isRequestMsg ? "requestMsg" : "responseMsg";
    try (Connection conn = getConn();
        PreparedStatement ps = conn.prepareStatement("update " + formatTableName(tableName) + " set "
            + msgColumn + " = ? where " + hashColumn + " = ?")) {
      ps.setString(1, msg);
      ps.setString(2, hash);
      ps.executeUpdate();
      return true;
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Reports failure, or no row with that hash, by returning null; on success both message columns
   * are set.
   */
  public JsonObject retrieve(String tableName, String requestHash, boolean isRequestHash) {
    String hashColumn = isRequestHash ? "requestHash" : "responseHash";
    try (Connection conn = getConn();
        PreparedStatement ps = conn.prepareStatement(
            "select * from " + formatTableName(tableName) + " where " + hashColumn + " = ?")) {
      JsonObject jsonObject = new JsonObject();
      ps.setString(1, requestHash);
      ResultSet resultSet = ps.executeQuery();
      // Only the first matching row is read if the hash occurs more than once.
      if (!resultSet.next()) return null;
      jsonObject.addProperty("requestMsg", resultSet.getString(2));
      jsonObject.addProperty("responseMsg", resultSet.getString(4));
      return jsonObject;
    } catch (SQLException e) {
      e.printStackTrace();
      return null;
    }
  }
}
