/*
 * Empties a sub-task's Redshift target table. processData borrows a pooled connection, checks that
 * the table exists with the inherited pg_tables lookup, and then issues TRUNCATE through
 * deleteData inside a manual-commit block. updateProcessingTime is called before and after each
 * database step. Progress is reported as all or nothing.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.pool.DataSource;

public final class RedshiftTruncatingTask extends RedshiftUploadingTaskV2
{
    public RedshiftTruncatingTask(final LogWrapper logWrapper, final SubTask subTask,
                                  final DataSource dataSource, final String queriesComment)
    {
        // Passes the DELETE action and null upload parameters, so getUploadParameters returns null
        // for this task.
        super(logWrapper, subTask, dataSource, UploadAction.DELETE, null, queriesComment);
    }

    @Override
    void processData() throws Exception
    {
        getLogWrapper().writeInfo("RedshiftTruncatingTask: Processing %s action for subTask %s", getAction().toString(), getSubTask().getId());

        // Try-with-resources hands the connection back to the pool on both normal exit and
        // exception.
        try (final Connection con = getDataSource().getConnection()) {

            updateProcessingTime();

            // A missing table throws DmtExtractorException before any TRUNCATE is sent; the
            // message is also logged at info level.
            if (!isTargetTableExists(con))
            {
                final String errMessage = String.format("RedshiftTruncatingTask: The target table %s doesn't exist", getFullTargetTableName());
                getLogWrapper().writeInfo("%s", errMessage);
                throw new DmtExtractorException(errMessage);
            }

            updateProcessingTime();

            deleteData(con);

            updateProcessingTime();

            getLogWrapper().writeInfo("RedshiftTruncatingTask for subTask %s finished.", getSubTask().getId());
        }
    }

    private void deleteData(final Connection con) throws SQLException
    {
        Statement statement = null;

        try
        {
            con.setAutoCommit(false);

            try
            {
                statement = con.createStatement();
                // The queries comment is spliced between TRUNCATE and TABLE. The table name comes
                // quoted as "schema"."table", with embedded double quotes doubled.
                final String truncateStatement = "TRUNCATE " + getQueriesComment() + " TABLE " + getFullTargetTableName();
                getLogWrapper().writeTrace("RedshiftTruncatingTask: executing statement(s) for subTask %s:\n%s.", getSubTask().getId(), truncateStatement);
                statement.executeUpdate(truncateStatement);
                con.commit();
                getLogWrapper().writeTrace("RedshiftTruncatingTask: statement(s) for subTask %s completed successfully:\n%s.",
                        getSubTask().getId(), truncateStatement);
            }
            finally
            {
                // Restores autocommit before the statement is closed, so the connection does not
                // stay in manual-commit mode after this method.
                con.setAutoCommit(true);

                if (statement != null) statement.close();
            }
        }
        catch (final Throwable e)
        {
            // Any failure, including one from commit, is rolled back, logged and rethrown
            // unchanged.
            con.rollback();
            getLogWrapper().writeError(e);
            throw e;
        }
    }

    @Override
    public double getProgress()
    {
        // Returns 1 only in the COMPLETED state and 0 in every other state, including while the
        // TRUNCATE is running.
        return this.getState() == ProcessingState.COMPLETED ? 1 : 0;
    }
}
