/*
 * Stand-in for the Amazon Redshift JDBC 4.2 driver (class com.amazon.redshift.jdbc42.Driver of
 * RedshiftJDBC42-*.jar), for tests and runs without a Redshift cluster. It accepts
 * jdbc:redshift://host:port/db URLs and hands every statement on to the PostgreSQL server at that
 * address through the PostgreSQL JDBC driver, except the Redshift-only COPY ... FROM 's3://...',
 * which CopyCommand carries out. On connect it creates the system table stl_load_errors if missing
 * (see SystemTables).
 */
package com.amazon.redshift.jdbc42;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:redshift:";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final java.sql.Driver postgres = new org.postgresql.Driver();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String pgUrl = "jdbc:postgresql:" + url.substring(PREFIX.length());
        Connection connection = postgres.connect(pgUrl, info);
        SystemTables.create(connection);
        CopyCommand copy = new CopyCommand(() -> postgres.connect(pgUrl, info));
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Connection.class},
                new Handler(connection, copy, null));
    }

    /** Passes calls on; a Statement made by the connection is wrapped so that its COPY from S3 runs here. */
    private static final class Handler implements InvocationHandler {
        private final Object target;
        private final CopyCommand copy;
        private final Connection connection;

        Handler(Object target, CopyCommand copy, Connection connection) {
            this.target = target;
            this.copy = copy;
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
                    && method.getName().startsWith("execute") && CopyCommand.isCopyFromS3((String) args[0])) {
                long rows = copy.execute(connection, (String) args[0]);
                switch (method.getName()) {
                    case "execute": return false;
                    case "executeUpdate": return (int) rows;
                    case "executeLargeUpdate": return rows;
                    default: throw new SQLFeatureNotSupportedException(method.getName() + " of a COPY");
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Only statements from createStatement are wrapped; a COPY sent through
            // prepareStatement or prepareCall goes to PostgreSQL unchanged, whereas the real
            // driver passes it to Redshift, which runs it.
            if (target instanceof Connection && method.getName().equals("createStatement")) {
                return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Statement.class},
                        new Handler(result, copy, (Connection) target));
            }
            return result;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return postgres.getPropertyInfo(acceptsURL(url) ? "jdbc:postgresql:" + url.substring(PREFIX.length()) : url, info);
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
