/*
 * Finishes a subtask's Redshift upload on one pooled connection. moveData runs three steps in a
 * single transaction: the staging table creation, an INSERT ... SELECT into the target, and the
 * staging table drop. It commits only after all three succeed. On any failure it rolls back and
 * rethrows, so the staging rows stay for a later run.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Moves the rows the copying tasks loaded into the staging table over to the target table and
 * drops the staging table, in one transaction. A subtask without units has no staging table yet;
 * it is created empty first, so the move has nothing to do.
 */
public final class RedshiftFinalizingTaskV2 extends RedshiftUploadingTaskV2
{
    public RedshiftFinalizingTaskV2(final LogWrapper logWrapper, final SubTask subTask, final DataSource dataSource,
                                    final UploadAction action, final UploadParameters uploadParameters, final String queriesComment)
    {
        super(logWrapper, subTask, dataSource, action, uploadParameters, queriesComment);
    }

    @Override
    void processData() throws Exception
    {
        getLogWrapper().writeInfo("RedshiftFinalizingTaskV2: Processing %s action for subTask %s", getAction().toString(), getSubTask().getId());

        try (final Connection con = getDataSource().getConnection()) {

            updateProcessingTime();

            moveData(con);

            updateProcessingTime();

            getLogWrapper().writeInfo("RedshiftFinalizingTaskV2 for subTask %s finished.", getSubTask().getId());
        }
    }

    private void moveData(final Connection con) throws SQLException, ClassNotFoundException
    {
        Statement statement = null;

        // The rollback comes before autocommit is turned back on, which would end the transaction.
        try
        {
            con.setAutoCommit(false);
            statement = con.createStatement();
            final String createStatement = getCreateStagingTableStatement();
            // Neither side has a column list, so the staging table's columns are taken in order
            // and its layout must match the target's.
            final String insertStatement = "INSERT " + getQueriesComment() + " INTO " + getFullTargetTableName()
                    + " SELECT * FROM " + getFullStagingTableName();
            getLogWrapper().writeTrace("RedshiftFinalizingTaskV2: executing statement(s) for subTask %s:\n%s;\n%s.",
                    getSubTask().getId(), createStatement, insertStatement);
            statement.executeUpdate(createStatement);
            final int rows = statement.executeUpdate(insertStatement);
            // The drop is inside the transaction, so the rows are never moved without the staging
            // table going away, nor the other way round.
            dropStagingTable(con);
            con.commit();
            // Logged after the commit, so the count reported is the one that took effect.
            getLogWrapper().writeInfo("RedshiftFinalizingTaskV2: %d rows moved to %s for subTask %s.", rows, getFullTargetTableName(), getSubTask().getId());
        }
        catch (final Throwable e)
        {
            con.rollback();
            getLogWrapper().writeError(e);
            throw e;
        }
        finally
        {
            con.setAutoCommit(true);

            if (statement != null) statement.close();
        }
    }

    @Override
    public double getProgress()
    {
        // Progress is 0 until the task is COMPLETED, then 1.
        return this.getState() == ProcessingState.COMPLETED ? 1 : 0;
    }
}
