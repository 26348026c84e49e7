/*
 * Holds the state shared by extracting tasks: the data source, request, logger, an adaptive fetch
 * size, and optional callbacks through which results are reported. changeFetchSize takes a memory
 * consumption level and records a target in estimatedFetchSize. onChangeFetchSize later applies
 * that target to a result set, but only when it is larger than the current fetch size. The
 * delegate setters install consumers, and acceptDelegate calls them only when they are set. It
 * also provides helpers for preparing forward-only read-only statements, closing result sets and
 * formatting durations.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.enums.LogContextType;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.tomcat.jdbc.pool.DataSource;

abstract class BaseExtractingTask extends ScheduledTask implements ExtractingTask {
    private final String taskName;
    private final DataSource dataSource;
    private final VendorExtractor vendorExtractor;
    private final ExtractingRequest extractingRequest;
    private final LogWrapper logWrapper;
    private final Lock fetchSizeLock = new ReentrantLock();
    private int fetchSize;
    private int estimatedFetchSize;
    /**
     * Stays false until enableChangingFetchSize is called; until then changeFetchSize does
     * nothing.
     */
    private boolean allowChangingFetchSize = false;
    private Consumer<LOBExtractingTask> lobExtractingTaskDelegate;
    private Consumer<SubTaskObject> subTaskObjectDelegate;
    private Consumer<SubTaskUnit> subTaskUnitDelegate;
    private Consumer<SubTaskLob> subTaskLobDelegate;

    BaseExtractingTask(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest){
        // For example, schema sales, table orders and partition description _p1 give
        // sales.orders_p1.
        this.taskName = String.format("%s.%s%s",
            extractingRequest.getSourceSchemaName(),
            extractingRequest.getSourceTableName(),
            extractingRequest.getPartitionDescription());
        this.dataSource = dataSource;
        this.vendorExtractor = vendorExtractor;
        this.extractingRequest = extractingRequest;


        // Log output is tied to the parent task id, not to the subtask id.
        this.logWrapper = new LogWrapper(LogContextType.TASK_LOGGING, extractingRequest.getTaskId());

        // Both sizes start equal, so nothing is applied until changeFetchSize raises the estimate.
        fetchSize = FetchSizeBalancer.getStartFetchSize();
        estimatedFetchSize = fetchSize;

        // The default unit delegate only logs each unit, so isSubTaskUnitDelegate stays true
        // unless a caller replaces it with null.
        this.setSubTaskUnitDelegate(unit -> logWrapper.writeDebug("Created unit %s", unit.toString()));
    }


    //==== Properties region
    String getTaskName() {
        return taskName;
    }

    DataSource getDataSource() {
        return dataSource;
    }

    VendorExtractor getVendorExtractor() {
        return vendorExtractor;
    }

    public ExtractingRequest getExtractingRequest() {
        return extractingRequest;
    }

    LogWrapper getLogWrapper() {
        return logWrapper;
    }

    public boolean isExtractingLOBs() {
        // Requires both that the request asks for LOBs and that the vendor extractor supports
        // them.
        return extractingRequest.isExtractLOBs() && vendorExtractor.isExtractingLOB();
    }

    public String getSubTaskId(){
        return this.extractingRequest.getSubTaskId();
    }

    public String getTaskId(){
        return this.extractingRequest.getTaskId();
    }

    void enableChangingFetchSize(){
        allowChangingFetchSize = true;
    }

    int getEstimatedFetchSize(){
        return estimatedFetchSize;
    }

    int getFetchSize(){
        return fetchSize;
    }


    //=== Fetch size changing methods
    public void changeFetchSize(MemoryBalancer.ConsumptionLevel level){
        if (allowChangingFetchSize) {
            int newValue = 0;
            fetchSizeLock.lock();
            try {
                newValue = FetchSizeBalancer.calculate(fetchSize, level);
                // When the sizes are equal, or the current size is above the estimate, only a
                // larger new value moves the estimate; when the estimate is above the current
                // size, only a smaller one does. For example, fetchSize 1000 with a computed value
                // of 2000 raises the estimate to 2000, and a later value of 1500 lowers it to
                // 1500.
                if (fetchSize == estimatedFetchSize) {
                    if (newValue > estimatedFetchSize) {
                        estimatedFetchSize = newValue;
                    }
                } else if (fetchSize > estimatedFetchSize){
                    if (newValue > estimatedFetchSize){
                        estimatedFetchSize = newValue;
                    }
                } else {
                    if (newValue < estimatedFetchSize){
                        estimatedFetchSize = newValue;
                    }
                }
            } finally {
                fetchSizeLock.unlock();
            }

            // Traces only when the estimate now equals the newly computed value and that value
            // differs from the current fetch size.
            if (newValue == estimatedFetchSize && fetchSize != newValue) {
                getLogWrapper().writeTrace("[%s] FetchSize TRACE: change request: fetchSize = %d, estimatedFetchSize = %d, ConsumptionLevel=%s",
                        getTaskName(),
                        fetchSize,
                        estimatedFetchSize,
                        level.toString());
            }
        }
    }

    void onChangeFetchSize(ResultSet rs) throws SQLException {
        // Only increases are applied; an estimate below the current fetch size never reaches the
        // result set.
        if (fetchSize < estimatedFetchSize) {
            fetchSizeLock.lock();
            try {
                fetchSize = estimatedFetchSize;
                rs.setFetchSize(fetchSize);
            } finally {
                fetchSizeLock.unlock();
            }
        }
    }

    //=== Common methods
    String getTextTimeDurations(long seconds){
        // Below one day, e.g. 3725 gives 01:02:05, and LocalTime drops zero seconds, so 3600 gives
        // 01:00; from one day on, e.g. 90061 gives 1d 01:01:01, with the UTC epoch day as the day
        // count.
        if (seconds < 24 * 60 * 60){
            return LocalTime.ofSecondOfDay(seconds).toString();
        }
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC);
        return String.join("",
                Long.toString(localDateTime.getLong(ChronoField.EPOCH_DAY)),
                "d ",
                localDateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    void closeResultSet(ResultSet rs, boolean isThrownException) throws SQLException {
        if (rs != null) {
            // When the task is stopped or an error was thrown, the statement is cancelled to abort
            // a query that may still be running; drivers without cancel support are only logged,
            // and the close still happens.
            if (isStopped() || isThrownException) {
                try {
                    Statement st = rs.getStatement();
                    if (st != null) {
                        st.cancel();
                    }
                } catch (SQLFeatureNotSupportedException e) {
                    logWrapper.writeDebug("[%s]: Ignore SQLFeatureNotSupportedException exception on Statement.cancel(). Exception: %s", getTaskName(), e.toString());
                }
            }

            rs.close();
        }
    }

    PreparedStatement prepareStatement(Connection con, String query) throws SQLException{
        try {
            // Falls back to the driver's default statement when it does not support these
            // result-set options.
            return con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLFeatureNotSupportedException e) {
            return con.prepareStatement(query);
        }
    }


    protected final boolean isSubTaskObjectDelegate(){
        return Objects.nonNull(this.subTaskObjectDelegate);
    }

    @Override
    public final void setSubTaskObjectDelegate(Consumer<SubTaskObject> value){
        this.subTaskObjectDelegate = value;
    }

    protected final boolean isSubTaskUnitDelegate(){
        return Objects.nonNull(this.subTaskUnitDelegate);
    }

    @Override
    public final void setSubTaskUnitDelegate(Consumer<SubTaskUnit> value){
        this.subTaskUnitDelegate = value;
    }

    protected final boolean isSubTaskLobDelegate(){
        return Objects.nonNull(this.subTaskLobDelegate);
    }

    @Override
    public final void setSubTaskLobDelegate(Consumer<SubTaskLob> value){
        this.subTaskLobDelegate = value;
    }

    protected final boolean isLobExtractingTaskDelegate(){
        return Objects.nonNull(this.lobExtractingTaskDelegate);
    }

    @Override
    public final void setLOBExtractingTaskDelegate(Consumer<LOBExtractingTask> value){
        this.lobExtractingTaskDelegate = value;
    }

    /**
     * Each acceptDelegate overload does nothing when no consumer of its type is set.
     */
    protected final void acceptDelegate(SubTaskObject value){
        if (Objects.nonNull(this.subTaskObjectDelegate)) {
            this.subTaskObjectDelegate.accept(value);
        }
    }

    protected final void acceptDelegate(SubTaskUnit value){
        if (Objects.nonNull(this.subTaskUnitDelegate)) {
            this.subTaskUnitDelegate.accept(value);
        }
    }

    protected final void acceptDelegate(SubTaskLob value){
        if (Objects.nonNull(this.subTaskLobDelegate)) {
            this.subTaskLobDelegate.accept(value);
        }
    }

    protected final void acceptDelegate(LOBExtractingTask value){
        if (Objects.nonNull(this.lobExtractingTaskDelegate)) {
            this.lobExtractingTaskDelegate.accept(value);
        }
    }
}
