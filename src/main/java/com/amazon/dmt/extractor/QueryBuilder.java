/*
 * Builds the SQL that extracts one source table's rows, and a separate LOB-only query, from vendor
 * query templates supplied by VendorExtractor and the table, filter and upload settings in
 * ExtractingRequest. Each metadata lookup (columns, unique key columns, row count, LOB count)
 * opens its own pooled connection, runs the optional context command on it first, and then
 * queries. Column, LOB-column and unique-name lists are cached in fields, so later build calls
 * reuse them. The static getColumnsExt loads column lists for many tables at once, in slices.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.extractor.exceptions.DmtExtractorException;
import com.amazon.dmt.logs.Log;
import com.amazon.dmt.logs.LogWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * One instance serves one ExtractingRequest; the list fields below start null (or as given to the
 * constructor), fill on first use and are reused by every later build or build4lob call.
 */
class QueryBuilder {
    private final DataSource dataSource;
    private final VendorExtractor vendorExtractor;
    private final ExtractingRequest extractingRequest;
    /**
     * Resolved once at construction with the source database name substituted, then run on every
     * connection this instance opens.
     */
    private final String contextCommand;

    /**
     * Null means not loaded yet; a list passed to the four-argument constructor skips the metadata
     * query, and in that case targetColumnNames is never set.
     */
    private List<Column> columns;
    private List<Column> lobColumns;
    private List<String> uniqueNamesColumns;
    /**
     * Quoted, lower-cased target names for the columns kept by getColumns, in the same order;
     * getColumns is the only method that sets it.
     */
    private List<String> targetColumnNames;

    /**
     * Passes null columns so they are loaded from metadata on first use.
     */
    QueryBuilder(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest) {
        this(dataSource, vendorExtractor, extractingRequest, null);
    }

    QueryBuilder(DataSource dataSource, VendorExtractor vendorExtractor, ExtractingRequest extractingRequest, List<Column> columns) {
        this.dataSource = dataSource;
        this.vendorExtractor = vendorExtractor;
        this.extractingRequest = extractingRequest;
        this.columns = columns;
        this.contextCommand = getQueryContextCommand(vendorExtractor.getQueryContextCommand(), extractingRequest.getSourceDBName());
    }

    /**
     * Returns null when the vendor has no command; otherwise substitutes the database name for the
     * placeholder, e.g. "USE {($dbName)}" with "sales" gives "USE sales". Without the placeholder,
     * or with no database name, the template is returned unchanged, placeholder included.
     */
    private static String getQueryContextCommand(String queryContextCommand, String sourceDBName) {
        if (queryContextCommand == null || queryContextCommand.isEmpty()) {
            return null;
        } else {

            String result = null;
            if (!queryContextCommand.contains("{($dbName)}") || sourceDBName == null || sourceDBName.isEmpty()){
                result = queryContextCommand;
            } else {
                result = queryContextCommand.replace("{($dbName)}", sourceDBName);
            }

            return result;
        }
    }

    /**
     * A null value leaves the connection's current auto-commit mode untouched.
     */
    static void setAutoCommit(Connection connection, Boolean autoCommit) throws SQLException {
        if (autoCommit != null) {
            connection.setAutoCommit(autoCommit.booleanValue());
        }
    }

    /**
     * Must run on a connection before that connection's queries so they see the context it sets;
     * the debug line is written only after success and only when logWrapper is non-null, and a
     * failure is logged with the command text and rethrown.
     */
    static void executeQueryContextCommand(LogWrapper logWrapper, Connection connection, String contextCommand) throws SQLException {
        if (contextCommand != null) {
            try (Statement st = connection.createStatement ()) {
                st.execute(contextCommand);
                if (logWrapper != null) {logWrapper.writeDebug("Executing context command:\n%s", contextCommand);}
            } catch (SQLException ex) {
                Log.writeInfo("Error setting context. Executing command failed with the error: %s\nCommand text:\n%s", ex.getMessage(), contextCommand);
                throw ex;
            }
        }
    }

    /**
     * Picks the per-column value transformer: the escaping rule starts from the default builder
     * and backslash-escapes the first delimiter character (delimiter "|" maps "|" to "\|"); a 0x00
     * replacement maps the NUL character to the configured value; with neither rule set, the no-op
     * NULL_DATA_TRANSFORMER is returned. Only the first character of a longer delimiter is
     * escaped.
     */
    private static DataTransformer createDataTransformer(ColumnRule columnRule, String csvDelimiter) {
        DataTransformer dataTransformer;

        if (columnRule.isEscapingCharacters() || columnRule.getChange0x00to() != null) {
            CharacterDataTransformer.CharacterDataTransformerBuilder builder;
            if (columnRule.isEscapingCharacters()) {
                builder = CharacterDataTransformer.getDefaultBuilder();

                // Escaping of delimiter if it is necessary.
                if ((csvDelimiter != null) && !csvDelimiter.isEmpty()){
                    // For escaping of the delimiter a backslash is added before it
                    builder.rule(csvDelimiter.charAt(0), String.valueOf('\\') + csvDelimiter.charAt(0));
                };
            } else {
                builder = new CharacterDataTransformer.CharacterDataTransformerBuilder();
            }
            if (columnRule.getChange0x00to() != null) {
                builder.rule('\0', String.valueOf(columnRule.getChange0x00to()));
            }

            dataTransformer = builder.build();
        } else {
            dataTransformer = DataTransformer.NULL_DATA_TRANSFORMER;
        }

        return dataTransformer;
    }

    /**
     * Returns schema name to table name to column list for all requested tables, or null when
     * there are no tables or the vendor has no bulk column query.
     */
    public static Map<String, Map<String, List<Column>>> getColumnsExt(
            DataSource dataSource, VendorExtractor vendorExtractor, final Map<String, List<String>> tablesBySchemas, String dbName
    ) throws SQLException, DmtExtractorException {
        String columnQuery = vendorExtractor.getLoadColumnsByTableCollectionQuery();
        if (tablesBySchemas == null || tablesBySchemas.isEmpty() || columnQuery == null || columnQuery.isEmpty()) {
            return null;
        }
        // Prefixes catalog references with the database name, or strips the placeholder when no
        // name is given.
        if (columnQuery.contains("{($dbName)}.")){
            // Adding DB prefix or replacing by empty string.
            columnQuery = columnQuery.replace("{($dbName)}.", (dbName != null && !dbName.isEmpty()) ? dbName+"." : "");
        }

        Map<String, Map<String, List<Column>>> result = new HashMap<>();
        try (Connection con = dataSource.getConnection()) {
            String contextCommand = getQueryContextCommand(vendorExtractor.getQueryContextCommand(), dbName);
            executeQueryContextCommand(null, con, contextCommand);
            // Flattens the map into "schema.table" strings, which the vendor query matches against
            // its table list.
            List<String> tables =  tablesBySchemas.entrySet().stream()
                    .flatMap(e -> e.getValue().stream().map(v -> e.getKey() + "." + v))
                    .collect(Collectors.toList());

            // Tables are queried in slices of this size
            long startPosition = 0;
            // Each query covers at most 990 names; every name is single-quoted with embedded
            // quotes doubled, e.g. sales.o'rders becomes 'sales.o''rders'.
            long limit = 990;
            String slice = tables.stream().skip(startPosition).limit(limit)
                    .map(s -> "\'" + s.replace("'", "''") + "\'")
                    .collect(Collectors.joining(","));
            // The loop ends when skipping past the end yields an empty slice; 2000 tables run as
            // slices 0-989, 990-1979 and 1980-1999.
            while (!slice.isEmpty()) {
                String queryText = columnQuery.replace("{($tableList)}", slice);
                try (Statement st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     ResultSet rsColumns = st.executeQuery(queryText)) {
                    st.setFetchSize(10000);
                    // Sentinel values make the first row always start a new group; grouping relies
                    // on each table's rows arriving together, since a table seen again later would
                    // have its list replaced by put.
                    String schema = "%unknown%";
                    String table = "%unknown%";
                    int columnIndex = 0;
                    List<Column> cols = new ArrayList<>();
                    while (rsColumns.next()) {
                        if (!schema.equals(rsColumns.getString("schema_name")) ||
                            !table.equals(rsColumns.getString("table_name"))) {
                            // A schema or table change flushes the finished table's columns before
                            // starting a new list.
                            if (!cols.isEmpty()) {
                                Map<String, List<Column>> schemaTabs = result.computeIfAbsent(schema, k -> new HashMap<>());
                                schemaTabs.put(table, cols);
                            }
                            schema = rsColumns.getString("schema_name");
                            table = rsColumns.getString("table_name");
                            cols = new ArrayList<>();
                            columnIndex = 0;
                        }

                        int extractMode = rsColumns.getInt("extract_mode");
                        ColumnRule columnRule = vendorExtractor.getColumnRule(extractMode, rsColumns.getString("data_type"));

                        // The delimiter is fixed at "|" here, whereas getColumns uses the
                        // request's configured delimiter.
                        DataTransformer dataTransformer = createDataTransformer(columnRule, "|");

                        // Indices are 1-based and restart for each table, because columnIndex is
                        // reset when a new table begins.
                        columnIndex++;
                        cols.add(new Column(columnIndex, rsColumns.getString("column_name"), rsColumns.getString("is_nullable"), 50, columnRule, dataTransformer));
                    }
                    // The last table has no following row to trigger a flush, so it is stored
                    // after the loop.
                    if (!cols.isEmpty()) {
                        Map<String, List<Column>> schemaTabs = result.computeIfAbsent(schema, k -> new HashMap<>());
                        schemaTabs.put(table, cols);
                    }
                } catch (SQLException e) {
                    Log.writeInfo("Getting column list. Executing command failed with the error: %s\nCommand text:\n%s",e.getMessage(), contextCommand);
                    throw e;
                }
                startPosition += limit;
                slice = tables.stream().skip(startPosition).limit(limit)
                        .map(s -> "\'" + s.replace("'", "''") + "\'")
                        .collect(Collectors.joining(","));
            }
        }

        return result;
    }

    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Produces "\nFROM [db.]"schema"."table" [PARTITION(p)] t [WHERE ...]", aliasing the table as
     * t. With where condition a>1 and filter 1=0 the clause is WHERE (a>1) AND (1=0); with only a
     * filter it is WHERE 1=0. The partition name is inserted unquoted.
     */
    private String getFromWhereSection(String filter) {
        String dbName = (extractingRequest.getSourceDBName() != null) && !extractingRequest.getSourceDBName().isEmpty() ?
                getQuotedName(extractingRequest.getSourceDBName())+"." : "";
        final boolean hasPartition = extractingRequest.getFromName() != null && !extractingRequest.getFromName().isEmpty();
        final boolean hasWhereCondition = extractingRequest.getWhereCondition() != null && !extractingRequest.getWhereCondition().isEmpty();
        final boolean hasFilterCondition = filter != null && !filter.isEmpty();
        String quotedSchemaName = getQuotedName(extractingRequest.getSourceSchemaName());
        // replace the table qualifier of column references (table.column or "table".column) with 't' to avoid
        // ambiguous columns; the name inside other names and literals stays
        String condition = extractingRequest.getWhereCondition();
        if (hasWhereCondition) {
            // The table name is matched literally via Pattern.quote, only when not preceded by a
            // word character and followed by an optional quote and a dot: for table ORDERS,
            // ORDERS.ID > 5 becomes t.ID > 5, while MY_ORDERS.ID and ORDERS_X stay unchanged.
            // Matching is case-sensitive.
            condition = condition.replaceAll("(?<!\\w)" + Pattern.quote(extractingRequest.getSubTask().getSourceTableName()) + "(?=\"?\\.)", "t");
        }
        return "\nFROM "
                + dbName
                + quotedSchemaName + '.' + getQuotedName(extractingRequest.getSourceTableName())
                + (hasPartition ? (" PARTITION(" + extractingRequest.getFromName() + ")") : "")
                + " t "
                + (hasWhereCondition
                        ? ("\nWHERE "
                                + (hasFilterCondition
                                        ? "(" + condition + ") AND (" + filter + ")"
                                        : condition))
                        : (hasFilterCondition ? "\nWHERE " + filter : ""));
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
     */
    private String getQuotedName(String name) {
        return '\"' + (name == null ? null : name.replace("\"", "\"\"")) + '\"';
    }

    /**
     * Returns the cached list when present; otherwise queries table metadata once, keeps the
     * usable columns and records their target names alongside.
     */
    private List<Column> getColumns() throws SQLException, DmtExtractorException {
        if (this.columns != null) {
            return this.columns;
        }

        List<String> targetColumns = new ArrayList<String>();
        // Maps a source column name to the target name of the first mapping rule matching it
        // case-insensitively, falling back to the source name.
        Function<String, String> getColumnName = (String sourceName) -> 
        {
            ColumnMappingRule[] columnMappingRules = extractingRequest.getSubTask().getColumnMappingRules();
            if (columnMappingRules != null && columnMappingRules.length > 0)
            {
                String targetName = Stream.of(columnMappingRules)
                .filter(columnMappingRule -> columnMappingRule.getSourceName().equalsIgnoreCase(sourceName))
                .map(columnMappingRule -> columnMappingRule.getTargetName())
                .findFirst()
                .orElse(sourceName);
    
                return targetName;
            }
    
            return 	sourceName;
        };

        // The per-table column query is required; without it extraction cannot proceed, so a
        // DmtExtractorException is thrown.
        String columnQuery = vendorExtractor.getLoadTableColumnsQuery();
        if (columnQuery == null || columnQuery.isEmpty()) {
            String errMessage = String.format("Internal error: Cannot get " +
                    "\"load-table-columns\" query.",
                    extractingRequest.getSourceSchemaName(),
                    extractingRequest.getSourceTableName()
            );
            Log.writeInfo("%s", errMessage);
            throw new DmtExtractorException(errMessage);
        }
        if (columnQuery.contains("{($dbName)}.")){
            columnQuery = columnQuery.replace("{($dbName)}.", // Adding DB prefix or replacing by empty string.
                    (extractingRequest.getSourceDBName() != null && !extractingRequest.getSourceDBName().isEmpty())
                            ? extractingRequest.getSourceDBName()+"." : "");
        }

        PreparedStatement psColumns = null;
        ResultSet rsColumns = null;
        try (Connection con = getConnection()) {
            
            executeQueryContextCommand(null, con, contextCommand);

            try {
                // The template takes two positional parameters: schema name first, table name
                // second.
                psColumns = con.prepareStatement(columnQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                psColumns.clearParameters();
                psColumns.setString(1, extractingRequest.getSourceSchemaName());
                psColumns.setString(2, extractingRequest.getSourceTableName());
                psColumns.setFetchSize(1000);

                rsColumns = psColumns.executeQuery();
                int index = 0;
                List<Column> cols = new ArrayList<>();
                List<Column> colsLOBs = new ArrayList<>();
                while (rsColumns.next()) {
                    int extractMode = rsColumns.getInt("extract_mode");
                    // Columns whose extract mode the vendor marks for removal are dropped entirely
                    // and do not consume an index.
                    if (!vendorExtractor.isDeleteFromExtracting(extractMode)) {

                        ColumnRule columnRule = vendorExtractor.getColumnRule(extractMode, rsColumns.getString("data_type"));

                        DataTransformer dataTransformer = createDataTransformer(columnRule, extractingRequest.getUploadParameters().getCopyParameters().getDelimiterChar());

                        String colName = rsColumns.getString("column_name");
                        // LOB columns set aside below still take a number, so indices in the kept
                        // list can have gaps.
                        Column column = new Column(++index,
                                colName,
                                rsColumns.getString("is_nullable"),
                                50, columnRule, dataTransformer);
                        // With LOB extraction disabled, LOB columns are only logged below; they
                        // are left out of both the column list and the target names.
                        if (!extractingRequest.isExtractLOBs() && column.getColumnRule().isLob()) {
                            colsLOBs.add(column);
                        } else {
                            cols.add(column);
                            // The target name passes through this column's transformer, is
                            // lower-cased and quoted; source ID mapped to CustomerId becomes
                            // "customerid".
                            String string = getColumnName.apply(colName);

                            String delimiterChar = extractingRequest.getUploadParameters().getCopyParameters().getDelimiterChar();
                            String pipe =  ((delimiterChar != null) && !delimiterChar.isEmpty() ? 
                            delimiterChar: new String(new char[]{'|'}));
                            CharacterDataTransformer.getDefaultBuilder()
                                        .rule(pipe.charAt(0), String.valueOf('\\') + pipe.charAt(0) )
                                        .build();
                            targetColumns.add(
                                String.join(
                                "", 
                                String.valueOf('"'), 
                                dataTransformer.apply(string).toLowerCase(), 
                                String.valueOf('"')));
                        }
                    }
                }
                // Having no usable columns means the schema or table did not match metadata, which
                // is case-sensitive, so extraction stops here.
                if (cols.isEmpty()) {
                    String errMessage = String.format("The metadata has no information about columns of the " +
                            "specified table (schema=%s; table=%s). Please make sure the names are correct " +
                            "(names are case sensitive).",
                            extractingRequest.getSourceSchemaName(),
                            extractingRequest.getSourceTableName()
                    );
                    Log.writeInfo("%s\nQuery:\n%s", errMessage, columnQuery);
                    throw new DmtExtractorException(errMessage);
                }
                if (!colsLOBs.isEmpty()) {
                    Log.writeInfo("The content of the following fields [%s] won't be extracted because extracting LOBs is disabled.",
                            colsLOBs.stream().map(column -> getQuotedName(column.getName())).collect(Collectors.joining(","))
                    );
                }
                // Both lists are cached together, keeping target names aligned with the returned
                // columns.
                columns = cols;
                this.targetColumnNames = targetColumns;
                return this.columns;
            } finally {
                if (rsColumns != null) {
                    rsColumns.close();
                }
                if (psColumns != null) {
                    psColumns.close();
                }
            }
        }
    }

    /**
     * Unique key columns are only needed for LOB extraction: when it is disabled the list is
     * always empty and no query runs. Otherwise the first query result is cached, and a missing
     * template or query yields an empty list.
     */
    private List<String> getUniqueNamesColumns() throws SQLException {
        if (!extractingRequest.isExtractLOBs()) {
            uniqueNamesColumns = Collections.EMPTY_LIST;
        }
        if (uniqueNamesColumns == null) {
            String uniqueColumnQuery = vendorExtractor.getLoadTableUniqueColumnsQuery();

            // Same database-prefix substitution as for the column query; a null template is
            // skipped here and treated as absent below.
            if(uniqueColumnQuery != null && uniqueColumnQuery.contains("{($dbName)}.")){
                uniqueColumnQuery = uniqueColumnQuery.replace("{($dbName)}.", // Adding DB prefix or replacing by empty string.
                        (extractingRequest.getSourceDBName() != null && !extractingRequest.getSourceDBName().isEmpty())
                                ? extractingRequest.getSourceDBName()+"." : "");
            }

            if (uniqueColumnQuery != null && !uniqueColumnQuery.isEmpty()) {
                PreparedStatement psColumns = null;
                ResultSet rsColumns = null;
                try (Connection con = getConnection()) {
                    executeQueryContextCommand(null, con, contextCommand);

                    try {
                        psColumns = con.prepareStatement(uniqueColumnQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        psColumns.clearParameters();
                        psColumns.setString(1, extractingRequest.getSourceSchemaName());
                        psColumns.setString(2, extractingRequest.getSourceTableName());
                        psColumns.setFetchSize(10);

                        rsColumns = psColumns.executeQuery();
                        List<String> result = new ArrayList<>();
                        while (rsColumns.next()) {
                            result.add(rsColumns.getString("column_name"));
                        }
                        uniqueNamesColumns = result;
                    } finally {
                        if (rsColumns != null) {
                            rsColumns.close();
                        }
                        if (psColumns != null) {
                            psColumns.close();
                        }
                    }
                }
            }
        }
        // Guarantees a non-null list for callers that stream over it.
        if (uniqueNamesColumns == null) {
            uniqueNamesColumns = Collections.EMPTY_LIST;
        }
        return uniqueNamesColumns;
    }

    /**
     * Runs the vendor's count prefix over the same FROM/WHERE section as the extraction query;
     * returns -1 when no row comes back.
     */
    private long getRowCount() throws SQLException {
        Statement statement = null;
        ResultSet resultSet = null;
        long result = -1;
        try (Connection con = getConnection()) {
            executeQueryContextCommand(null, con, contextCommand);
            try {
                statement = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                resultSet = statement.executeQuery(vendorExtractor.getRowCountQuery()
                        + getFromWhereSection(null)
                );
                if (resultSet.next()) {
                    result = resultSet.getLong(1);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
        return result;
    }

    /**
     * Selects with the filter 1=0, so no rows are returned, but the statement still fails if the
     * table, partition, schema or where condition is invalid or access is refused; any Throwable
     * is logged and rethrown.
     */
    public void verifyDataAccessibility() throws SQLException {
        Statement statement = null;
        ResultSet resultSet = null;
        try {
        try (Connection con = getConnection()) {
            executeQueryContextCommand(null, con, contextCommand);
            try {
                statement = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                final String string = String.join("",
                        "SELECT 1 ",
                        getFromWhereSection("1=0")
                );
                resultSet = statement.executeQuery(string);
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
        } catch (Throwable e) {
            Log.writeError(e);
            throw e;
        }
    }

    /**
     * Order matters: getColumns must run before the ExtractingQuery is built, because it fills
     * targetColumnNames. Row and LOB counts each run their own query, and startSortKey above zero
     * wraps the result in the vendor's resume template.
     */
    ExtractingQuery build(long startSortKey) throws SQLException, DmtExtractorException {
        List<String> lobUniqueNamesColumns = getUniqueNamesColumns();
        List<Column> columns = getColumns();
        long rowCount = getRowCount();
        long lobCount = getLobCount();
        String sortKeyAggregate = vendorExtractor.getSortKeyAggregate(extractingRequest.getOrderBy());
        String nameKeyAggregate = vendorExtractor.getNameKeyAggregate();

        Function<Column, String> mapper = (Column column) -> {
            ColumnRule columnRule = column.getColumnRule();
            String fieldName = getQuotedName(column.getName());
            // A column switched off still keeps its position and name: nullable columns emit null,
            // others the literal 'x'.
            if (columnRule.isOff()) {
                return String.join("",
                        " ", column.isNullable() ? "null AS " : "'x' AS ", fieldName);
            }
            String translate = null;
            // When unique key columns exist for LOB extraction, a LOB column emits its lobExist
            // expression instead of its contents; build4lob selects the contents separately.
            if (columnRule.isLob() && lobUniqueNamesColumns != null && !lobUniqueNamesColumns.isEmpty()) {
                translate = columnRule.getLobExist();
            }
            if (translate == null) {
                translate = columnRule.getTranslate();
            }
            // No template selects the quoted column as is; with template TO_CHAR(%s) the item
            // becomes TO_CHAR(t."C") AS "C".
            if (translate == null || translate.isEmpty()) {
                return String.join("", " ", fieldName);
            }
            return getTranslateColumn(translate, fieldName);
        };
        // The sort-key expression is appended only when sorting is enabled and the vendor supplies
        // one for the requested ordering.
        String aggregate = extractingRequest.isUseSorting() && sortKeyAggregate != null
                ? String.join("", ",\n ", sortKeyAggregate, " AS ", nameKeyAggregate)
                : "";
        String queryText = Stream.of(
                        "SELECT\n",
                        columns.stream().map(mapper).collect(Collectors.joining(",\n")),
                        aggregate,
                        getFromWhereSection(null)
                )
                .collect(Collectors.joining());
        queryText = getAggregateQueryText(queryText, nameKeyAggregate, startSortKey);
        return new ExtractingQuery(queryText, columns,
                rowCount, lobCount, contextCommand,
                getQueryTimeZoneCommand(), getQueryNlsDateLanguageCommand(),
                lobUniqueNamesColumns.stream().toArray(String[]::new), targetColumnNames);
    }

    /**
     * Start key 0 leaves the query unwrapped.
     */
    ExtractingQuery build() throws SQLException, DmtExtractorException {
        return build(0);
    }

    /**
     * Selects the LOB columns plus the unique key columns, with ROW_NUMBER ordered by the unique
     * keys as the key column; unique columns ID and REGION give ROW_NUMBER() OVER (ORDER BY "ID",
     * "REGION") AS the vendor's key name. startRowNumber above zero wraps it for resuming.
     */
    ExtractingQuery build4lob(long startRowNumber) throws SQLException, DmtExtractorException {
        long rowCount = getRowCount();
        long lobCount = getLobCount();
        List<String> lobUniqueNamesColumns = getUniqueNamesColumns();
        List<Column> lobColumns = getLobColumns();

        Function<Column, String> mapper = (Column column) -> {
            ColumnRule columnRule = column.getColumnRule();
            String fieldName = getQuotedName(column.getName());
            String translate = columnRule.getTranslate();
            if (translate == null || translate.isEmpty()) {
                return String.join("", " ", fieldName);
            }
            return getTranslateColumn(translate, fieldName);
        };

        String nameKeyAggregate = vendorExtractor.getNameKeyAggregate();
        String lobQueryText = Stream.of(
                        "SELECT\n",
                        lobColumns.stream().map(mapper).collect(Collectors.joining(",\n")),
                        lobUniqueNamesColumns.stream().map(columnName -> getQuotedName(columnName))
                                .collect(Collectors.joining(", ",
                                        ",\n ROW_NUMBER() OVER (ORDER BY ", String.join("", ") AS ", nameKeyAggregate))),
                        getFromWhereSection(null)
                )
                .collect(Collectors.joining());
        // Resumes after row startRowNumber through the vendor's aggregate template when it exists.
        lobQueryText = getAggregateQueryText(lobQueryText, nameKeyAggregate, startRowNumber);
        return new ExtractingQuery(lobQueryText, lobColumns,
                rowCount, lobCount, contextCommand,
                getQueryTimeZoneCommand(), getQueryNlsDateLanguageCommand(),
                lobUniqueNamesColumns.stream().toArray(String[]::new),targetColumnNames);
    }

    /**
     * Keeps, in original order, every column not switched off that is a LOB or whose name matches
     * a unique key column case-insensitively; the result is cached.
     */
    private List<Column> getLobColumns() throws SQLException, DmtExtractorException {
        if (lobColumns == null) {
            final List<String> uniqueNamesColumns = getUniqueNamesColumns();
            Function<Column, Column> mapper = (Column column) -> {
                ColumnRule columnRule = column.getColumnRule();
                if (!columnRule.isOff()) {
                    if (columnRule.isLob() ||
                            uniqueNamesColumns.stream().
                            anyMatch(nameColumn -> nameColumn.equalsIgnoreCase(column.getName()))
                    ) {
                        return column;
                    }
                }
                return null;
            };
            List<Column> result = getColumns().stream()
                    .map(mapper)
                    .filter(column -> column != null)
            .collect(Collectors.toList());
            lobColumns = result;
        }
        return lobColumns;
    }

    /**
     * Returns -1 when LOB extraction is off, no LOB columns were selected, or the selected ones
     * are only unique key columns. Otherwise sums the lobExist expressions over the filtered rows;
     * two LOB columns give SELECT SUM( e1 + e2 ) AS CNT_ALL_LOBS FROM ...
     */
    private long getLobCount() throws SQLException, DmtExtractorException {
        long result = -1;
        if (!extractingRequest.isExtractLOBs()) {
            return result;
        }
        if (getLobColumns().isEmpty()) {
            return result;
        }

        boolean existLobColumns = getLobColumns().stream()
                .anyMatch(column -> column.getColumnRule().isLob());
        if (!existLobColumns) {
            return result;
        }

        // Non-LOB key columns, and LOBs without a lobExist template, map to null and are filtered
        // out of the sum.
        Function<Column, String> mapper = (Column column) -> {
            ColumnRule columnRule = column.getColumnRule();
            if (columnRule.isLob()) {
                String translate = columnRule.getLobExist();
                if (translate != null && !translate.isEmpty()) {
                    return String.join("",
                            " ", String.format(translate, String.join("", "t.", getQuotedName(column.getName()))));
                }
            }
            return null;
        };
        String lobCountQuery = Stream.of(
                        "SELECT SUM(\n",
                        getLobColumns().stream().map(mapper)
                                .filter(string -> string != null && !string.isEmpty())
                                .collect(Collectors.joining(" +\n")),
                        "\n ) AS CNT_ALL_LOBS",
                        getFromWhereSection(null)

                )
                .collect(Collectors.joining());
        try (Connection connection = getConnection()) {
            executeQueryContextCommand(null, connection, contextCommand);
            Statement statement = null;
            ResultSet resultSet = null;
            try {
                statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                resultSet = statement.executeQuery(lobCountQuery);
                // Under JDBC, getLong returns 0 when the SUM is SQL NULL, as it is over zero rows.
                if (resultSet.next()) {
                    result = resultSet.getLong("CNT_ALL_LOBS");
                }
            } finally {
                if (resultSet!= null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
        return result;
    }

    /**
     * Formats the vendor template with the JVM default zone's current offset, e.g. +02:00;
     * ZoneOffset prints UTC as "Z", so that case is written as "+00:00".
     */
    private String getQueryTimeZoneCommand() {
        String queryTimeZoneCommand = vendorExtractor.getQueryTimeZoneCommand();
        if (queryTimeZoneCommand == null || queryTimeZoneCommand.isEmpty()) {
            return null;
        } else {
            Instant instant = Instant.now();
            ZonedDateTime zonedDateTime
                    = instant.atZone(ZoneOffset.systemDefault());
            ZoneOffset offset = zonedDateTime.getOffset();
            return String.format(queryTimeZoneCommand, "Z".equals(offset.toString()) ? "+00:00" : offset
            );
        }
    }

    /**
     * Fills the template's single placeholder with ENGLISH.
     */
    private String getQueryNlsDateLanguageCommand() {
        String queryNlsDateLanguageCommand = vendorExtractor.getQueryNlsDateLanguageCommand();
        if (queryNlsDateLanguageCommand == null || queryNlsDateLanguageCommand.isEmpty()) {
            return null;
        }
        return String.format(queryNlsDateLanguageCommand, "ENGLISH");
    }

    /**
     * With translate UPPER(%s) and field "NAME" this yields UPPER(t."NAME") AS "NAME", keeping the
     * output column name.
     */
    private String getTranslateColumn(String translate, String fieldName) {
        return String.join("",
                " ",
                String.format(translate, String.join("", "t.", fieldName)),
                " AS ",
                fieldName);
    }

    /**
     * When startValue is above zero and the vendor has an aggregate template, it embeds the query
     * and fills in the key name and start value, e.g. 5000; otherwise the query text is returned
     * unchanged.
     */
    private String getAggregateQueryText(String queryText, String nameKeyAggregate, long startValue) {
        String result = queryText;
        if (startValue > 0) {
            String queryAggregateData = vendorExtractor.getQueryDataAggregate();
            if (queryAggregateData != null && !queryAggregateData.isEmpty()) {
                result = queryAggregateData.replace("{($query-data)}", queryText)
                        .replace("{($name-key-aggregate)}", nameKeyAggregate)
                        .replace("{($start-order-by-key)}", Long.toString(startValue));
            }
        }
        return result;
    }

}
