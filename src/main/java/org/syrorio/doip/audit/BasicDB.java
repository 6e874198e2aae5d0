package org.syrorio.doip.audit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** JDBC access for the audit stores: one new connection per call, opened with the configured driver. */
public class BasicDB {
    final String driverClass;
    final String url;
    final String user;
    final String password;

    public BasicDB(String driverClass, String url, String user, String password) {
        this.driverClass = driverClass;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConn() throws SQLException {
        try {
            // Loading the class lets a self-registering driver register with DriverManager. A
            // missing class is reported as SQLException, so callers handle only one exception
            // type.
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + driverClass, e);
        }
        return DriverManager.getConnection(url, user, password);
    }

    /** Table names are put into SQL text, so only plain identifiers (letters, digits, '_', '.') pass. */
    public String formatTableName(String tableName) {
        // The name must start with a letter or '_'. For example, "audit.logs" passes, while "audit
        // logs" and "1logs" are rejected.
        if (tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_.]*"))
            throw new IllegalArgumentException("bad table name: " + tableName);
        return tableName;
    }
}
