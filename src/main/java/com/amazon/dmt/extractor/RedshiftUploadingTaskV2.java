package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * This abstract class defines a common interface and procedures for the uploading tasks
 * that are responsible all work with target.
 */
abstract class RedshiftUploadingTaskV2 extends ScheduledTask
{
    /**
     * Staging tables are this prefix plus the subtask id, so subtask "42" gives "_tmp_42".
     */
    static final String STAGING_TABLE_PREFIX = "_tmp_";

    private final LogWrapper logWrapper;

    private final SubTask subTask;

    private final DataSource dataSource;

    private final UploadAction action;

    private final UploadParameters uploadParameters;

    private final String queriesComment;

    /**
     * References are stored as given. uploadParameters may be null, as the truncating task passes.
     */
    protected RedshiftUploadingTaskV2 (final LogWrapper logWrapper, final SubTask subTask, final DataSource dataSource,
                                       final UploadAction action, final UploadParameters uploadParameters, final String queriesComment)
    {
        this.logWrapper = logWrapper;
        this.subTask = subTask;
        this.dataSource = dataSource;
        this.action = action;
        this.uploadParameters = uploadParameters;
        this.queriesComment = queriesComment;
    }

    protected final LogWrapper getLogWrapper() { return logWrapper; }

    public SubTask getSubTask() { return subTask; }

    public DataSource getDataSource() { return dataSource; }

    public UploadAction getAction() { return action; }

    public UploadParameters getUploadParameters() { return uploadParameters; }

    String getQueriesComment() { return queriesComment; }

    /**
     * The schema is quoted with embedded double quotes doubled. The staging name is wrapped in
     * quotes as built. Schema my"s and subtask 42 give "my""s"."_tmp_42".
     */
    String getFullStagingTableName()
    {
        return String.join("",
                "\"",
                subTask.getTargetSchemaName().replaceAll("\"", "\"\""),
                "\"",
                ".",
                "\"",
                getStagingTableName(),
                "\"");
    }

    /**
     * Both parts are quoted with embedded double quotes doubled. Schema public and table a"b give
     * "public"."a""b".
     */
    String getFullTargetTableName() {
        return String.join("",
                "\"",
                subTask.getTargetSchemaName().replaceAll("\"", "\"\""),
                "\"",
                ".",
                "\"",
                subTask.getTargetTableName().replaceAll("\"", "\"\""),
                "\"");
    }

    String getStagingTableName()
    {
        return String.join("", STAGING_TABLE_PREFIX, subTask.getId());
    }

    /**
     * Creates the staging table in the shape of the target table unless it exists.
     */
    String getCreateStagingTableStatement()
    {
        return "CREATE " + queriesComment + " TABLE IF NOT EXISTS " + getFullStagingTableName()
                + " (LIKE " + getFullTargetTableName() + ")";
    }

    /**
     * This method checks if there is a table on the Target
     * by the schema name and table name provided in the SubTask.
     *
     * @param connection Connection that should be used to communicate with the database.
     * @return True if the table exists on the Target table.
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    boolean isTargetTableExists(final Connection connection) throws SQLException, ClassNotFoundException {

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        boolean rezz = false;

        // Names are lowercased before matching pg_tables, so a table named Sales is looked up as
        // sales.
        final String schemaName = subTask.getTargetSchemaName().toLowerCase();
        final String tableName = subTask.getTargetTableName().toLowerCase();

        try {
            // Checking if the target table exist
            statement = connection.prepareStatement("SELECT " + queriesComment + " EXISTS (" +
                    "SELECT 1 " +
                    " FROM   pg_tables" +
                    " WHERE  schemaname = ?" +
                    " AND tablename = ?" +
                    ");");
            // Schema and table are bound as parameters. queriesComment is concatenated into the
            // SQL text.
            statement.setString(1, schemaName);
            statement.setString(2, tableName);

            resultSet = statement.executeQuery();

            // If no row comes back, the result stays false.
            if (resultSet.next()) {
                rezz = resultSet.getBoolean(1);
            }
        }
        finally {
            // The result set is closed before the statement, also when the query throws.
            if (resultSet != null) resultSet.close();
            if (statement != null) statement.close();
        }
        return rezz;
    }

    /**
     * This method removes Staging table from the Target.
     *
     * @param connection Connection that should be used to communicate with the database.
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    void dropStagingTable(final Connection connection) throws SQLException, ClassNotFoundException
    {
        Statement statement = null;
        try
        {
            statement = connection.createStatement();

            // Dropping the staging table on the Target
            final String dropTableSql = "DROP " + queriesComment + " TABLE IF EXISTS " + getFullStagingTableName() + " CASCADE";
            getLogWrapper().writeDebug("RedshiftTask: executing statement:\n%s", dropTableSql);
            statement.executeUpdate(dropTableSql);
        }
        finally
        {
            if (statement != null) statement.close();
        }
    }
}
