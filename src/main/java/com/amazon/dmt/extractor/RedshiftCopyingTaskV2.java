/*
 * Loads one unit into Redshift on a pooled connection. It first checks the cluster's load and ends
 * postponed instead of copying when a threshold is reached. Next it checks that the target table
 * exists. Finally it creates the staging table and runs COPY from the unit's S3 manifest in a
 * single transaction. On a failed COPY, readLoadErrors collects the rejected rows into loadErrors
 * for the caller.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.enums.UploadAction;
import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Copies one uploaded unit into the subtask's staging table with COPY from the unit's manifest on
 * S3. The statement is built from the upload parameters, not read from the local copy SQL, which
 * may already be deleted. While too many COPY commands run or too many staging tables exist on the
 * cluster, the task ends POSTPONED and is queued again. When the COPY fails, the rows it rejected
 * are read back from stl_load_errors.
 */
public final class RedshiftCopyingTaskV2 extends RedshiftUploadingTaskV2
{
    private final SubTaskUnit unit;

    /**
     * Stays 0 when withCopyCommandCountThreshold is not called, and a count of zero already
     * reaches 0, so every run would be postponed.
     */
    private int copyCommandCountThreshold;

    /**
     * Also 0 by default: while this subtask has no staging table, even zero staging tables reach
     * it.
     */
    private int stagingTableThreshold;

    /**
     * Reset to null at the start of each copy and set only after a failed SQL statement; volatile,
     * so a thread reading it after the task sees the latest value.
     */
    private volatile String loadErrors;

    public RedshiftCopyingTaskV2(final LogWrapper logWrapper, final SubTask subTask, final SubTaskUnit unit,
                                 final UploadParameters uploadParameters, final DataSource dataSource, final String queriesComment)
    {
        super(logWrapper, subTask, dataSource, UploadAction.UPLOAD, uploadParameters, queriesComment);
        this.unit = unit;
    }

    /**
     * The task is postponed while at least this many COPY commands run on the cluster.
     */
    public RedshiftCopyingTaskV2 withCopyCommandCountThreshold(final int copyCommandCountThreshold)
    {
        this.copyCommandCountThreshold = copyCommandCountThreshold;
        return this;
    }

    /**
     * The task is postponed while at least this many staging tables exist and its own is not one of
     * them.
     */
    public RedshiftCopyingTaskV2 withStagingTableThreshold(final int stagingTableThreshold)
    {
        this.stagingTableThreshold = stagingTableThreshold;
        return this;
    }

    public SubTaskUnit getUnit() { return unit; }

    /**
     * The rows the last failed COPY rejected, one a line; null when it did not fail on rows.
     */
    public String getLoadErrors() { return loadErrors; }

    public String getTaskName()
    {
        return String.join("", "RedshiftCopyingTaskV2 ", unit.getUnitName());
    }

    @Override
    void processData() throws Exception
    {
        getLogWrapper().writeInfo("RedshiftCopyingTaskV2: Processing %s action for %s", getAction().toString(), unit.getUnitName());

        try (final Connection con = getDataSource().getConnection()) {

            updateProcessingTime();

            // The COPY count is checked first, and the staging check runs only if it passes.
            // Postponing returns before any table is created, so nothing needs to be rolled back.
            if (isCopyCommandCountExceeded(con) || isStagingTableCountExceeded(con))
            {
                getLogWrapper().writeInfo("RedshiftCopyingTaskV2: %s is postponed.", unit.getUnitName());
                setPostponed(true);
                return;
            }

            // Checked before the staging table is made, so a missing target leaves no staging
            // table behind.
            if (!isTargetTableExists(con))
            {
                final String errMessage = String.format("RedshiftCopyingTaskV2: The target table %s doesn't exist", getFullTargetTableName());
                getLogWrapper().writeInfo("%s", errMessage);
                throw new DmtExtractorException(errMessage);
            }

            updateProcessingTime();

            copyData(con);

            updateProcessingTime();

            getLogWrapper().writeInfo("RedshiftCopyingTaskV2 for %s finished.", unit.getUnitName());
        }
    }

    private boolean isCopyCommandCountExceeded(final Connection con) throws SQLException
    {
        try (PreparedStatement statement = con.prepareStatement("SELECT " + getQueriesComment() + " COUNT(*)"
                + " FROM stv_recents WHERE status = ? AND query ILIKE ?"))
        {
            // Counts the running statements on the whole cluster that start with copy in any case;
            // the generated COPY text starts with COPY and a space, so other units' loads are
            // counted. For example, with threshold 4, four running loads make this unit wait.
            statement.setString(1, "Running");
            statement.setString(2, "copy %");
            try (ResultSet resultSet = statement.executeQuery())
            {
                resultSet.next();
                return resultSet.getInt(1) >= copyCommandCountThreshold;
            }
        }
    }

    private boolean isStagingTableCountExceeded(final Connection con) throws SQLException
    {
        try (PreparedStatement statement = con.prepareStatement("SELECT " + getQueriesComment() + " COUNT(*),"
                + " SUM(CASE WHEN schemaname = ? AND tablename = ? THEN 1 ELSE 0 END)"
                + " FROM pg_tables WHERE tablename LIKE ?"))
        {
            // Names are lowercased before matching pg_tables, as isTargetTableExists does.
            statement.setString(1, getSubTask().getTargetSchemaName().toLowerCase());
            statement.setString(2, getStagingTableName().toLowerCase());
            statement.setString(3, likePrefix(STAGING_TABLE_PREFIX));
            try (ResultSet resultSet = statement.executeQuery())
            {
                resultSet.next();
                // A second column of 0 means this subtask's staging table does not exist yet. With
                // threshold 5 and five staging tables, none of them ours, the unit is postponed;
                // if ours is among them it goes ahead, since it adds no new table. With no
                // matching tables, SUM is NULL and getInt reads 0.
                return resultSet.getInt(2) == 0 && resultSet.getInt(1) >= stagingTableThreshold;
            }
        }
    }

    private void copyData(final Connection con) throws SQLException, ClassNotFoundException
    {
        Statement statement = null;
        loadErrors = null;

        // The rollback comes before autocommit is turned back on, which would end the transaction.
        try
        {
            // With autocommit off, the staging table creation and the COPY form one transaction,
            // so a failed COPY also undoes a staging table created in this run.
            con.setAutoCommit(false);
            statement = con.createStatement();
            final String createStatement = getCreateStagingTableStatement();
            getLogWrapper().writeTrace("RedshiftCopyingTaskV2: executing statement for %s:\n%s.", unit.getUnitName(), createStatement);
            statement.executeUpdate(createStatement);
            // The trace logs the statement without credentials, and the executed one is built
            // again with them, so the keys never reach the log.
            getLogWrapper().writeTrace("RedshiftCopyingTaskV2: executing statement for %s:\n%s", unit.getUnitName(), getCopyStatement(false));
            statement.executeUpdate(getCopyStatement(true));
            con.commit();
        }
        catch (final Throwable e)
        {
            // Every failure is rolled back and rethrown, not only SQL ones; only an SQLException
            // leads to reading the rejected rows.
            con.rollback();
            if (e instanceof SQLException)
            {
                // Read on the same connection, because readLoadErrors matches this session's
                // backend id.
                loadErrors = readLoadErrors(con);
            }
            getLogWrapper().writeError(e);
            throw e;
        }
        finally
        {
            con.setAutoCommit(true);

            if (statement != null) statement.close();
        }
    }

    /**
     * COPY of the unit's manifest, s3://bucket/bucketFolder/agent/task/subtask/unit_N/manifest, into
     * the staging table; with the S3 credentials only for running it, not for the log.
     */
    private String getCopyStatement(final boolean withCredentials)
    {
        return ExtractorUtils.generateCopySQL(getQueriesComment(), getUploadParameters(), getFullStagingTableName(),
                unit.getCopyCommandHeader(), S3Tools.createBucketFolder(getUnitKey(ExtractorUtils.getManifestName())),
                withCredentials, true);
    }

    private String[] getUnitKey(final String... more)
    {
        final S3Endpoint s3Endpoint = getUploadParameters().getS3Endpoint();
        // For example, bucket b, folder f, unit folders {agent, task, sub, unit_1} and
        // unit.manifest give {b, f, agent, task, sub, unit_1, unit.manifest}.
        return Stream.of(new String[] {s3Endpoint.getBucketName(), s3Endpoint.getBucketFolder()}, unit.getFolders(), more)
                .flatMap(Stream::of)
                .toArray(String[]::new);
    }

    /**
     * The errors of the latest load from this session of the unit's files, one a line, or null.
     */
    private String readLoadErrors(final Connection con)
    {
        final List<String> errors = new ArrayList<>();
        try (PreparedStatement statement = con.prepareStatement("SELECT " + getQueriesComment()
                + " starttime, filename, line_number, colname, raw_field_value, err_reason FROM stl_load_errors"
                + " WHERE session = pg_backend_pid() AND filename LIKE ? ORDER BY starttime DESC, line_number"))
        {
            // The trailing slash keeps matches to files in this unit's folder, so unit_1 does not
            // also pick up the files of unit_10.
            statement.setString(1, likePrefix(S3Tools.getFullBucketName(getUnitKey()) + "/"));
            try (ResultSet resultSet = statement.executeQuery())
            {
                Timestamp latest = null;
                // Rows come newest first, and the loop stops at the first row whose start time
                // differs from the first row's, so only the latest load's errors are kept; rows at
                // t2, t2, t1 give two lines.
                while (resultSet.next() && (latest == null || latest.equals(resultSet.getTimestamp(1))))
                {
                    latest = resultSet.getTimestamp(1);
                    errors.add(String.format("%s, line %d, column %s, value '%s': %s",
                            trim(resultSet.getString(2)), resultSet.getLong(3), trim(resultSet.getString(4)),
                            trim(resultSet.getString(5)), trim(resultSet.getString(6))));
                }
            }
        }
        catch (final SQLException e)
        {
            // A failure while reading errors is logged and swallowed, so the caller still rethrows
            // the original COPY failure; lines read before the failure are still returned.
            getLogWrapper().writeError(e);
        }
        return errors.isEmpty() ? null : String.join("\n", errors);
    }

    /**
     * A LIKE pattern for names starting with the text; its _ and % match only themselves.
     */
    private static String likePrefix(final String text)
    {
        // Backslash, underscore and percent each get a backslash in front, and then % is appended;
        // for example, stg_a becomes stg\_a%.
        return text.replaceAll("([\\\\_%])", "\\\\$1") + "%";
    }

    // Redshift pads the CHAR columns of its system tables.
    private static String trim(final String value)
    {
        return value == null ? null : value.trim();
    }

    @Override
    public double getProgress()
    {
        // Progress is all or nothing: 0 until the task is COMPLETED, including while the COPY
        // runs.
        return this.getState() == ProcessingState.COMPLETED ? 1 : 0;
    }
}
