/*
 * Stand-in for the database server's JDBC driver, which can't be had here. It accepts the URLs
 * that StoredProceduresManager.getConnection builds (jdbc:<subprotocol>://<host>/<name>) and hands
 * each connection on to an embedded H2 database, kept in <name>.mv.db in the working directory.
 * The host is not used.
 */
package com.solsavia.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ObDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new ObDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String p_url, Properties p_info) throws SQLException {
        if (!acceptsURL(p_url)) {
            return null;
        }
        String name = p_url.substring(p_url.lastIndexOf('/') + 1);
        return DriverManager.getConnection("jdbc:h2:./" + name, p_info);
    }

    public boolean acceptsURL(String p_url) {
        return (p_url != null) && p_url.matches("jdbc:[a-z]+://[^/]*/[^/]+");
    }

    public DriverPropertyInfo[] getPropertyInfo(String p_url, Properties p_info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

}
