/*
 * Serves DOIP requests for a repository in which each digital object stands for one MySQL table.
 * handleCreate checks the submitted JDBC URL, then createSQL registers a new identifier through
 * the IRP client and stores the connection details under it in the RocksDB-backed doTable.
 * handleRetrieve looks those details up again and gets a JDBC connection through getOrCreate and
 * createConn, which keep one Connection per identifier in connectionMap. It then returns a page of
 * rows as a JSON element. Hello answers directly, while list-ops, update and delete go to
 * onRequest, which answers Invalid.
 */
package org.syrorio.doip;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mysql.cj.jdbc.result.ResultSetMetaData;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.codec.digitalObject.DigitalObject;
import org.syrorio.doip.codec.digitalObject.DoType;
import org.syrorio.doip.codec.digitalObject.Element;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.server.DoipRequestHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class DBRepoHandler implements DoipRequestHandler, RepositoryHandler {
  static private final Logger LOGGER = LogManager.getLogger(DBRepoHandler.class);
  AuditIrpClient irpClient;
  public String repoId;
  /**
   * Maps each registered identifier to a JSON text holding url, tableName, usrName and password.
   * createSQL writes these entries, and createConn and handleRetrieve read them.
   */
  RocksDBUtil doTable;

  public DBRepoHandler(AuditIrpClient irpClient, String repoId) {
    // The folder path is relative, so it resolves against the working directory of the process.
    doTable =
        RocksDBUtil.loadDB("./doTable", false);
    this.irpClient = irpClient;
    this.repoId = repoId;
  }

  @Override
  public DoipMessage onRequest(DoipMessage msg) {
    // Every operation routed here gets the same Invalid reply with body "Failed!!!", whatever the
    // request contains.
    return returnFailed(msg);
  }



  private DoipMessage returnFailed(DoipMessage msg) {
    DoipMessageFactory.DoipMessageBuilder builder =
        new DoipMessageFactory.DoipMessageBuilder();
    // The response is built from the request so that it answers that request. Its body is then
    // replaced by the fixed UTF-8 text.
    DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, msg).create();
    ret.body.encodedData = ("Failed!!!").getBytes(StandardCharsets.UTF_8);
    return ret;
  }

  public DoipMessage handleHello(DoipMessage doipMessage) {
    DoipMessageFactory.DoipMessageBuilder builder =
        new DoipMessageFactory.DoipMessageBuilder();
    // Replies Success with the UTF-8 text Hello as body, without reading anything from the request
    // beyond what the builder uses.
    DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
    ret.body.encodedData = ("Hello").getBytes(StandardCharsets.UTF_8);
    return ret;

  }

  public DoipMessage handleListOps(DoipMessage doipMessage) {
    return onRequest(doipMessage);
  }

  public DoipMessage handleCreate(DoipMessage doipMessage) {
    DoipMessageFactory.DoipMessageBuilder builder =
        new DoipMessageFactory.DoipMessageBuilder();
    try {
      // Connection details come from the attributes of the digital object in the request body. A
      // missing attribute leaves get returning null, and the following getAsString call throws
      // into the catch below.
      JsonObject attr = doipMessage.body.getDataAsDigitalObject().attributes;
      String url = attr.get("url").getAsString();
      if (!url.contains("//")) {
        url = "jdbc:mysql://" + url;
      }
      // eg:"jdbc:mysql://localhost/firstdb"
      // or simply "localhost/firstdb"
      // only host, port and database: no driver options
      if (!url.matches("jdbc:mysql://[\\w.\\-]+(:\\d+)?(/[\\w$\\-]*)?")) {
        DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
        ret.body.encodedData = "unsupported db url".getBytes(StandardCharsets.UTF_8);
        return ret;
      }

      String tableName = attr.get("tableName").getAsString();
      String userName = attr.get("userName").getAsString();
      String password = attr.get("password").getAsString();
      // The request attribute userName is passed on and stored under the key usrName, which is the
      // key createConn reads back.
      String doid = createSQL(url, tableName, userName, password);
      DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
      // The new identifier travels only in the header id. The reply body is whatever the builder
      // produced.
      ret.header.parameters.id = doid;
      return ret;
    } catch (Exception e) {
      e.printStackTrace();
      DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
      ret.body.encodedData = e.getMessage().getBytes(StandardCharsets.UTF_8);
      return ret;
    }
  }

  /**
   * Cache of open connections keyed by identifier. createConn fills it and getOrCreate consults
   * it, and it is a plain HashMap with no locking of its own.
   */
  Map<String, Connection> connectionMap = new HashMap<>();

  /**
   * Returns the cached connection when it answers isValid within 5 seconds. Otherwise, or when the
   * check throws, it opens a new one, so a dropped database link is replaced on the next request.
   * It returns null when opening fails.
   */
  public Connection getOrCreate(String doid) {
    if (connectionMap.containsKey(doid)) {
      Connection connection = connectionMap.get(doid);
      try {
        if (connection != null && connection.isValid(5))
          return connection;
        else
          return createConn(doid);

      } catch (SQLException throwables) {
        throwables.printStackTrace();
        return createConn(doid);
      }
    } else {
      return createConn(doid);
    }
  }

  private Connection createConn(String doid) {
    try {
      // The old entry is dropped first, so a failed reopen below leaves no stale connection under
      // this identifier.
      connectionMap.remove(doid);

      // Any failure from here on is caught below and yields null, which handleRetrieve reports as
      // DoNotFound. Examples are an identifier with no stored details or a login the database
      // refuses.
      JsonObject jo = JsonParser.parseString(doTable.get(doid)).getAsJsonObject();
      String url = jo.get("url").getAsString();
      String tableName = jo.get("tableName").getAsString();
      String usrName = jo.get("usrName").getAsString();
      String password = jo.get("password").getAsString();
      // Loads the MySQL driver class so that DriverManager can serve jdbc:mysql URLs.
      Class.forName("com.mysql.cj.jdbc.Driver");
      Properties prop = new Properties();
      prop.put("user", usrName);
      prop.put("password", password);
      Connection connection = DriverManager.getConnection(url, prop);
      connectionMap.put(doid, connection);
      return connection;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Registers an identifier whose handle values carry repoId, the creation time in milliseconds
   * and the table name. It then stores the full connection details under the returned identifier.
   * The database itself is not contacted, so a wrong URL or bad credentials first show at
   * retrieve.
   */
  public String createSQL(String url, String tableName, String usrName, String password)
      throws IrpClientException {
    StateInfoBase base = new StateInfoBase();
    base.handleValues = new JsonObject();
    base.handleValues.addProperty("repoId", repoId);
    base.handleValues.addProperty("createTime", System.currentTimeMillis());
    base.handleValues.addProperty("tableName", tableName);

    JsonObject connInfo = new JsonObject();
    connInfo.addProperty("url", url);
    connInfo.addProperty("tableName", tableName);
    connInfo.addProperty("usrName", usrName);
    connInfo.addProperty("password", password);

    // If register throws, nothing is written to doTable and the exception reaches handleCreate's
    // catch.
    String ret = irpClient.register(base);
    doTable.put(ret, connInfo.toString());
    return ret;
  }

  /**
   * Wraps each dot-separated part in the driver's identifier quote and doubles any quote inside a
   * part. With a backtick, "shop.orders" becomes `shop`.`orders` and "a`b" becomes `a``b`. The -1
   * limit keeps empty parts, so "shop." gives `shop`.``.
   */
  private static String quoteIdentifier(Connection connection, String name) throws SQLException {
    String quote = connection.getMetaData().getIdentifierQuoteString();
    // JDBC reports a single space when identifier quoting is unsupported. That blank, or a null,
    // falls back to the MySQL backtick.
    if (quote == null || quote.trim().isEmpty()) {
      quote = "`";
    }
    StringBuilder sb = new StringBuilder();
    String[] parts = name.split("\\.", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
    }
    return sb.toString();
  }

  public DoipMessage handleUpdate(DoipMessage doipMessage) {
    return onRequest(doipMessage);
  }

  public DoipMessage handleDelete(DoipMessage doipMessage) {
    return onRequest(doipMessage);
  }

  public DoipMessage handleRetrieve(DoipMessage doipMessage) {
    // The header identifier selects both the cached connection and the stored table name.
    Connection connection = getOrCreate(doipMessage.header.parameters.id);
    DoipMessageFactory.DoipMessageBuilder builder =
        new DoipMessageFactory.DoipMessageBuilder();
    // Null means the stored details could not be read or the connection could not be opened.
    if (connection == null) {
      builder.createResponse(DoipResponseCode.DoNotFound, doipMessage);

      return builder.create();
    }
    // Both offset and count must be present as numbers in the header attributes.
    int offset = doipMessage.header.parameters.attributes.get("offset").getAsInt();
    int count = doipMessage.header.parameters.attributes.get("count").getAsInt();
    // Caps a page at 1024 rows. For example, offset 2048 with count 1024 returns rows 2049 to 3072
    // of the table's result order.
    if (count > 1024) {
      builder.createResponse(DoipResponseCode.Declined, doipMessage);
      builder.setBody("count too large! count<=1024".getBytes(StandardCharsets.UTF_8));

      return builder.create();
    }
    // The details are parsed again here only for the table name, since getOrCreate returns just
    // the connection.
    JsonObject jo = JsonParser.parseString(doTable.get(doipMessage.header.parameters.id)).getAsJsonObject();
    try (Statement stmt = connection.createStatement()) {
      String tableName = jo.get("tableName").getAsString();
      JsonArray result = new JsonArray();
      // 执行java查询语句

      String sql = "SELECT * FROM " + quoteIdentifier(connection, tableName) + " LIMIT " + count + " OFFSET " + offset;
      // With table "shop.orders", count 10 and offset 20, the query is SELECT * FROM
      // `shop`.`orders` LIMIT 10 OFFSET 20. The numbers are ints, so only the table name goes
      // through quoting.
      ResultSet rs = stmt.executeQuery(sql);

      // The cast expects the MySQL driver's metadata class. Metadata of any other class throws
      // ClassCastException, which the catch turns into Declined.
      ResultSetMetaData rsmd = (ResultSetMetaData) rs.getMetaData();
      int size = rsmd.getColumnCount();
      while (rs.next()) {
        // One JSON object per row, keyed by column name. When two columns share a name, the later
        // one wins, because JsonObject replaces an existing key.
        JsonObject rowData = new JsonObject();
        for (int i = 0; i < size; i++) {
          int type = rsmd.getColumnType(i + 1);
          // NULL is tested through getObject first, because getInt, getLong and getDouble return 0
          // for SQL NULL.
          if (rs.getObject(i + 1) == null) {
            rowData.add(rsmd.getColumnName(i + 1), JsonNull.INSTANCE);
            continue;
          }
          // Integer and floating types become JSON numbers. DECIMAL, dates, text and every other
          // type are sent as strings.
          if (type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER) {
            rowData.addProperty(rsmd.getColumnName(i + 1), rs.getInt(i + 1));
            continue;
          }
          if (type == Types.BIGINT) {
            rowData.addProperty(rsmd.getColumnName(i + 1), rs.getLong(i + 1));
            continue;
          }
          if (type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE) {
            rowData.addProperty(rsmd.getColumnName(i + 1), rs.getDouble(i + 1));
            continue;
          }
          // any other column type is returned as text
          rowData.addProperty(rsmd.getColumnName(i + 1), rs.getString(i + 1));
        }
        result.add(rowData);
      }
      builder.createResponse(DoipResponseCode.Success, doipMessage);
      // The reply holds one digital object named by the identifier, with a single element of type
      // json carrying the UTF-8 array. For two rows this could be
      // [{"id":1,"name":"a"},{"id":2,"name":null}].
      DigitalObject digitalObject = new DigitalObject(doipMessage.header.parameters.id, DoType.DO);
      Element element = new Element(doipMessage.header.parameters.id, "json");
      element.setData(result.toString().getBytes(StandardCharsets.UTF_8));

      digitalObject.addElements(element);
      builder.setBody(digitalObject);
      return builder.create();
    } catch (Exception e) {
      e.printStackTrace();
      // Any SQL or mapping failure becomes Declined, with the exception message as body. The
      // try-with-resources closes the Statement either way.
      builder.createResponse(DoipResponseCode.Declined, doipMessage);

      builder.setBody(e.getMessage().getBytes(StandardCharsets.UTF_8));

      return builder.create();

    }
  }
}
