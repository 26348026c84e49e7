/*
 * Cleans up a subtask's Redshift staging data: processData borrows one pooled connection and drops
 * the staging table through the shared dropStagingTable, refreshing the processing time before and
 * after.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Drops the subtask's staging table, so a deleted, restarted or re-extracted subtask leaves no
 * copied rows behind. The target table is left as it is.
 */
public final class RedshiftCleaningTask extends RedshiftUploadingTaskV2
{
    public RedshiftCleaningTask(final LogWrapper logWrapper, final SubTask subTask, final DataSource dataSource,
                                final UploadAction action, final UploadParameters uploadParameters, final String queriesComment)
    {
        super(logWrapper, subTask, dataSource, action, uploadParameters, queriesComment);
    }

    @Override
    void processData() throws Exception
    {
        getLogWrapper().writeInfo("RedshiftCleaningTask: Processing %s action for subTask %s", getAction().toString(), getSubTask().getId());

        // The connection goes back to the pool when the block ends, even when the drop throws, and
        // the exception reaches the caller.
        try (final Connection con = getDataSource().getConnection()) {

            updateProcessingTime();

            dropStagingTable(con);

            updateProcessingTime();

            getLogWrapper().writeInfo("RedshiftCleaningTask for subTask %s finished.", getSubTask().getId());
        }
    }

    @Override
    public double getProgress()
    {
        // Progress is 0 until the task is COMPLETED, then 1.
        return this.getState() == ProcessingState.COMPLETED ? 1 : 0;
    }
}
