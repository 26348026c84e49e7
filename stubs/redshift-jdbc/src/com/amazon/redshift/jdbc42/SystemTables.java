/*
 * Stand-in for the Redshift system tables the agent reads (stl_load_errors, stv_recents), in the
 * plainest form that answers those reads on PostgreSQL: stl_load_errors is a table this stand-in's
 * COPY writes its rejected rows to, stv_recents a view of pg_stat_activity. Created on connect if
 * missing.
 */
package com.amazon.redshift.jdbc42;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

final class SystemTables {
    /**
     * Redshift's stl_load_errors and stv_recents have more columns, such as query, pid and
     * starttime; these keep only the columns listed here.
     */
    private static final String[][] TABLES = {
        {"stl_load_errors", "CREATE TABLE stl_load_errors (session INTEGER, starttime TIMESTAMP, filename VARCHAR(256),"
                + " line_number BIGINT, colname VARCHAR(127), raw_field_value VARCHAR(1024), err_reason VARCHAR(100))"},
        {"stv_recents", "CREATE VIEW stv_recents AS SELECT CASE WHEN state = 'active' THEN 'Running' ELSE 'Done' END AS status,"
                + " query FROM pg_stat_activity"}
    };

    private SystemTables() { }

    static void create(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String[] table : TABLES) {
                if (!exists(statement, table[0])) {
                    try {
                        statement.execute(table[1]);
                    } catch (SQLException e) {
                        // another connection created it at the same time
                        if (!exists(statement, table[0])) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    private static boolean exists(Statement statement, String name) throws SQLException {
        try (ResultSet rs = statement.executeQuery("SELECT to_regclass('" + name + "') IS NOT NULL")) {
            return rs.next() && rs.getBoolean(1);
        }
    }
}
