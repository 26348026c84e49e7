/*
 * Defines the fixed set of transformation telemetry fields as RecordType constants, each pairing a
 * lowercase key string with a position number. Each constant's constructor argument calls
 * getIncrementedOrderNo, which bumps a shared static counter. Java builds enum constants in
 * declaration order, so positions run 1, 2, 3 and onward from VERSION down the list. getName and
 * getOrderNo expose the key and position through the RecordType interface, and getByName maps a
 * key back to the first constant carrying it. Because positions come from textual order,
 * inserting, removing or reordering a constant renumbers every constant after it.
 */
package com.amazon.diagnostics.telemetry.handler.type;

import com.amazon.diagnostics.telemetry.RecordType;

/**
 * Enumerator which contains the fields for transformation telemetry, each with a name and an order number
 */
public enum TransformationRecordType implements RecordType {

    /**
     * VERSION receives 1: the counter still holds the int default 0 when this constant is built,
     * and it is pre-incremented. PLATFORM then gets 2, OS_ARCHITECTURE 3, and so on.
     */
    VERSION("version", getIncrementedOrderNo()),
    PLATFORM("platform", getIncrementedOrderNo()),
    OS_ARCHITECTURE("os_architecture", getIncrementedOrderNo()),
    JAVA_VERSION("java_version", getIncrementedOrderNo()),
    TYPE("type", getIncrementedOrderNo()),
    LANGUAGE("language", getIncrementedOrderNo()),
    PARAMETERS("parameters", getIncrementedOrderNo()),
    RAM_SIZE("ram_size", getIncrementedOrderNo()),
    OPERATION_TYPE("operation_type", getIncrementedOrderNo()),
    COMPLETION_TIME("completion_time", getIncrementedOrderNo()),
    SOURCE_DB_HASH("source_db_hash", getIncrementedOrderNo()),
    TARGET_DB_HASH("target_db_hash", getIncrementedOrderNo()),

    /**
     * Numbering runs straight across blank lines. The twelve entries above take 1 to 12, so
     * SOURCE_ENGINE gets 13 and SQL_MODE ends this group at 18.
     */
    SOURCE_ENGINE("source_engine", getIncrementedOrderNo()),
    TARGET_ENGINE("target_engine", getIncrementedOrderNo()),
    TARGET_ETL_ENGINE("target_etl_engine", getIncrementedOrderNo()),
    SOURCE_CLI("source_cli", getIncrementedOrderNo()),
    TARGET_CLI("target_cli", getIncrementedOrderNo()),
    SQL_MODE("sql_mode", getIncrementedOrderNo()),

    /**
     * CODE_OBJECT_PERCENT continues at 19, and this block of fourteen ends with SQL_ACTIONS at 32.
     */
    CODE_OBJECT_PERCENT("code_object_percent", getIncrementedOrderNo()),
    STORAGE_OBJECT_PERCENT("storage_object_percent", getIncrementedOrderNo()),
    CONTROL_FLOW_ELEMENTS("control_flow_elements", getIncrementedOrderNo()),
    DATA_FLOW_COMPONENTS("data_flow_components", getIncrementedOrderNo()),
    SCRIPTS("scripts", getIncrementedOrderNo()),
    CLI_COMMANDS("cli_commands", getIncrementedOrderNo()),
    SQL_STATEMENTS("sql_statements", getIncrementedOrderNo()),
    CLI_PERCENT("cli_percent", getIncrementedOrderNo()),
    SQL_PERCENT("sql_percent", getIncrementedOrderNo()),
    CLI_ELEMENTS("cli_elements", getIncrementedOrderNo()),
    SQL_ELEMENTS("sql_elements", getIncrementedOrderNo()),
    SQL_SYNTAX_ELEMENTS_NUMBER("sql_syntax_elements_number", getIncrementedOrderNo()),
    SQL_SYNTAX_ELEMENTS_PERCENT("sql_syntax_elements_percent", getIncrementedOrderNo()),
    SQL_ACTIONS("sql_actions", getIncrementedOrderNo()),


    /**
     * SCHEMAS follows at 33. Every later position depends on how many constants are declared above
     * it.
     */
    SCHEMAS("schemas", getIncrementedOrderNo()),
    TABLES("tables", getIncrementedOrderNo()),
    COLUMNS("columns", getIncrementedOrderNo()),
    CONSTRAINTS("constraints", getIncrementedOrderNo()),
    /**
     * The identifier is INDEXS but the key is "indexes". A lookup through getByName must pass
     * "indexes", while Enum.name() on this constant gives "INDEXS".
     */
    INDEXS("indexes", getIncrementedOrderNo()),
    TRIGGERS("triggers", getIncrementedOrderNo()),
    FOREIGN_KEYS("foreign_keys", getIncrementedOrderNo()),
    VIEWS("views", getIncrementedOrderNo()),
    VIEWS_TRIGGERS("views_triggers", getIncrementedOrderNo()),
    MATERIALIZED_VIEWS("materialized_views", getIncrementedOrderNo()),
    /**
     * Its key, "materialized_query_tables", differs from the "mqtables" key of MQTABLES further
     * down, so the two are separate fields with separate positions.
     */
    MQ_TABLES("materialized_query_tables", getIncrementedOrderNo()),
    ALIASES("aliases", getIncrementedOrderNo()),
    ARRAY_TYPES("array_types", getIncrementedOrderNo()),
    CURSOR_TYPES("cursor_types", getIncrementedOrderNo()),
    DISTINCT_TYPES("distinct_types", getIncrementedOrderNo()),
    ROW_TYPES("row_types", getIncrementedOrderNo()),
    STRUCTURED_TYPES("structured_types", getIncrementedOrderNo()),
    PROCEDURES("procedures", getIncrementedOrderNo()),
    FUNCTIONS("functions", getIncrementedOrderNo()),
    MACROS("macros", getIncrementedOrderNo()),
    GLOBAL_VARIABLES("global_variables", getIncrementedOrderNo()),
    HOST_VARIABLES("host_variables", getIncrementedOrderNo()),
    EXTRACTED_C_CODE("extracted_c_code", getIncrementedOrderNo()),

    MODULES("modules", getIncrementedOrderNo()),
    MODULES_ARRAY_TYPES("modules_array_types", getIncrementedOrderNo()),
    MODULES_CURSOR_TYPES("modules_cursor_types", getIncrementedOrderNo()),
    MODULES_DISTINCT_TYPES("modules_distinct_types", getIncrementedOrderNo()),
    MODULES_ROW_TYPES("modules_row_types", getIncrementedOrderNo()),
    MODULES_STRUCTURED_TYPES("modules_structured_types", getIncrementedOrderNo()),
    MODULES_PROCEDURES("modules_procedures", getIncrementedOrderNo()),
    MODULES_FUNCTIONS("modules_functions", getIncrementedOrderNo()),
    MODULES_GLOBAL_VARIABLES("modules_global_variables", getIncrementedOrderNo()),

    SQL_SCALAR_FUNCTIONS("sql_scalar_functions", getIncrementedOrderNo()),
    SQL_TABLE_VALUED_FUNCTIONS("sql_table_valued_functions", getIncrementedOrderNo()),
    SQL_INLINE_FUNCTIONS("sql_inline_functions", getIncrementedOrderNo()),


    PACKAGES("packages", getIncrementedOrderNo()),
    PUBLIC_PROCEDURES("public_procedures", getIncrementedOrderNo()),
    PUBLIC_FUNCTIONS("public_functions", getIncrementedOrderNo()),
    PUBLIC_TYPES("public_types", getIncrementedOrderNo()),
    PUBLIC_VARIABLES("public_variables", getIncrementedOrderNo()),
    PUBLIC_CONSTANTS("public_constants", getIncrementedOrderNo()),
    PUBLIC_CURSORS("public_cursors", getIncrementedOrderNo()),
    PUBLIC_EXCEPTIONS("public_exceptions", getIncrementedOrderNo()),

    PRIVATE_PROCEDURES("private_procedures", getIncrementedOrderNo()),
    PRIVATE_FUNCTIONS("private_functions", getIncrementedOrderNo()),
    PRIVATE_TYPES("private_types", getIncrementedOrderNo()),
    PRIVATE_VARIABLES("private_variables", getIncrementedOrderNo()),
    PRIVATE_CONSTANTS("private_constants", getIncrementedOrderNo()),
    PRIVATE_CURSORS("private_cursors", getIncrementedOrderNo()),
    PRIVATE_EXCEPTIONS("private_exceptions", getIncrementedOrderNo()),


    SEQUENCES("sequences", getIncrementedOrderNo()),
    SYNONYMS("synonyms", getIncrementedOrderNo()),
    PROJECTIONS("projections", getIncrementedOrderNo()),
    METADATA("metadata", getIncrementedOrderNo()),
    PACKAGE_CONSTANTS("package_constants", getIncrementedOrderNo()),
    PACKAGE_CURSORS("package_cursors", getIncrementedOrderNo()),
    RULES("rules", getIncrementedOrderNo()),
    MODULE_PROCEDURES("module_procedures", getIncrementedOrderNo()),

    SORT_KEY_COLUMNS("sort_key_columns", getIncrementedOrderNo()),
    DISTRIBUTION_KEY_COLUMNS("distribution_key_columns", getIncrementedOrderNo()),
    PACKAGE_TYPES("package_types", getIncrementedOrderNo()),
    CONSTANTS("constants", getIncrementedOrderNo()),
    TABLE_PARTITIONS("table_partitions", getIncrementedOrderNo()),
    PARTITIONS("partitions", getIncrementedOrderNo()),
    DATABASES("databases", getIncrementedOrderNo()),
    /**
     * Its key, "module_array_types", is a different string from "modules_array_types" on
     * MODULES_ARRAY_TYPES. getByName matches whole strings exactly, so each key reaches only its
     * own constant.
     */
    MODULE_ARRAY_TYPES("module_array_types", getIncrementedOrderNo()),
    DOMAINS("domains", getIncrementedOrderNo()),
    DISTRIBUTION_COLUMNS("distribution_columns", getIncrementedOrderNo()),

    INLINE_FUNCTIONS("inline_functions", getIncrementedOrderNo()),
    EXCEPTIONS("exceptions", getIncrementedOrderNo()),
    SCALAR_FUNCTIONS("scalar_functions", getIncrementedOrderNo()),
    MODULE_GLOBAL_VARIABLES("module_global_variables", getIncrementedOrderNo()),
    PACKAGE_EXCEPTIONS("package_exceptions", getIncrementedOrderNo()),
    MODULE_DISTINCT_TYPES("module_distinct_types", getIncrementedOrderNo()),
    MATERIALIZED_VIEW_LOGS("materialized_view_logs", getIncrementedOrderNo()),
    PACKAGE_FUNCTIONS("package_functions", getIncrementedOrderNo()),
    PACKAGE_PROCEDURES("package_procedures", getIncrementedOrderNo()),
    DATABASE_LINKS("database_links", getIncrementedOrderNo()),
    COLLATIONS("collations", getIncrementedOrderNo()),
    MODULE_FUNCTIONS("module_functions", getIncrementedOrderNo()),
    MODULE_ROW_TYPES("module_row_types", getIncrementedOrderNo()),
    MODULE_CURSOR_TYPES("module_cursor_types", getIncrementedOrderNo()),
    VIEW_CONSTRAINT_COLUMNS("view_constraint_columns", getIncrementedOrderNo()),
    PACKAGE_COLLECTION_TYPES("package_collection_types", getIncrementedOrderNo()),
    OPERATORS("operators", getIncrementedOrderNo()),
    /**
     * The key "parameter" is distinct from "parameters" on PARAMETERS, so each resolves to its own
     * constant.
     */
    PARAMETER("parameter", getIncrementedOrderNo()),
    VIEW_CONSTRAINTS("view_constraints", getIncrementedOrderNo()),
    TABLE_VALUED_FUNCTIONS("table_valued_functions", getIncrementedOrderNo()),
    CATEGORIES("categories", getIncrementedOrderNo()),
    CLUSTERS("clusters", getIncrementedOrderNo()),
    TYPES("types", getIncrementedOrderNo()),
    ORGANIZE_COLUMNS("organize_columns", getIncrementedOrderNo()),
    VARIABLES("variables", getIncrementedOrderNo()),
    TABLE_CONSTRAINTS("table_constraints", getIncrementedOrderNo()),
    FLEX_TABLES("flex_tables", getIncrementedOrderNo()),
    PACKAGE_VARIABLES("package_variables", getIncrementedOrderNo()),
    EXTERNAL_TABLES("external_tables", getIncrementedOrderNo()),
    CURSORS("cursors", getIncrementedOrderNo()),
    ATTRIBUTES("attributes", getIncrementedOrderNo()),
    TABLE_TYPES("table_types", getIncrementedOrderNo()),
    MQTABLES("mqtables", getIncrementedOrderNo()),
    AGGREGATES("aggregates", getIncrementedOrderNo()),
    PARTITION_KEYS("partition_keys", getIncrementedOrderNo()),
    CLUSTERING_KEYS("clustering_keys", getIncrementedOrderNo()),
    USER_DEFINED_TYPES("user_defined_types", getIncrementedOrderNo()),
    DATABASE_TRIGGERS("database_triggers", getIncrementedOrderNo()),
    SERVER_TRIGGERS("server_triggers", getIncrementedOrderNo()),
    LINKED_SERVERS("linked_servers", getIncrementedOrderNo()),
    ALERTS("alerts", getIncrementedOrderNo()),
    JOBS("jobs", getIncrementedOrderNo()),
    SCHEDULES("schedules", getIncrementedOrderNo()),
    ENDPOINTS("endpoints", getIncrementedOrderNo()),
    DIRECTORIES("directories", getIncrementedOrderNo()),
    TABLE_SPACES("tablespaces", getIncrementedOrderNo()),
    USER_ROLES("user_roles", getIncrementedOrderNo()),
    POLICY_GROUPS("policy_groups", getIncrementedOrderNo()),
    POLICIES("policies", getIncrementedOrderNo()),
    USER_PROFILES("user_profiles", getIncrementedOrderNo()),
    USERS("users", getIncrementedOrderNo()),
    SCHEDULER_JOBS("scheduler_jobs", getIncrementedOrderNo()),
    SCHEDULER_PROGRAMS("scheduler_programs", getIncrementedOrderNo()),
    SCHEDULER_SCHEDULES("scheduler_schedules", getIncrementedOrderNo()),
    KEYSPACES("keyspaces", getIncrementedOrderNo()),
    DATACENTERS("datacenters", getIncrementedOrderNo()),
    NODES("nodes", getIncrementedOrderNo()),
    XML_SCHEMA_COLLECTIONS("xml_schema_collections", getIncrementedOrderNo()),
    FTS_CONFIGURATIONS("fts_configurations", getIncrementedOrderNo()),
    FTS_DICTIONARIES("fts_dictionaries", getIncrementedOrderNo()),
    TEXT_INDEXES("text_indexes", getIncrementedOrderNo()),
    FOREIGNTABLES("foreigntables", getIncrementedOrderNo()),
    NICKNAMES("nicknames", getIncrementedOrderNo()),
    FIELDS("fields", getIncrementedOrderNo()),
    TABLE_DEFAULTS("table_defaults", getIncrementedOrderNo()),
    TABLE_RULES("table_rules", getIncrementedOrderNo()),
    AGGREGATE_FUNCTIONS("aggregate_functions", getIncrementedOrderNo()),
    USER_DEFINED_DATA_TYPES("user_defined_data_types", getIncrementedOrderNo()),
    XMLS("xmls", getIncrementedOrderNo()),
    COLLECTION_TYPES("collection_types", getIncrementedOrderNo()),
    JOIN_INDEXES("join_indexes", getIncrementedOrderNo()),


    CONVERTED_STATEMENTS("converted_statements", getIncrementedOrderNo()),
    EXTRACTED_STATEMENTS("extracted_statements", getIncrementedOrderNo()),
    EXTRACTION_ACTIONS("extraction_actions", getIncrementedOrderNo()),
    EXTRACTED_SQL_STATEMENTS("extracted_sql_statements", getIncrementedOrderNo()),
    ALL_CONVERSION_ACTIONS("all_conversion_actions", getIncrementedOrderNo()),
    APPLYING_CHANGES_ACTIONS("applying_changes_actions", getIncrementedOrderNo()),
    TOTAL_ACTIONS("total_actions", getIncrementedOrderNo()),
    JDBC_CALLS_ACTIONS("jdbc_calls_actions", getIncrementedOrderNo()),

    UNRESOLVED_OBJECTS("unresolved_objects", getIncrementedOrderNo()),
    ENCRYPTED_OBJECTS("encrypted_objects", getIncrementedOrderNo()),
    INVALID_OBJECTS("invalid_objects", getIncrementedOrderNo()),
    FILES("files", getIncrementedOrderNo()),
    ACTION_ITEMS("action_items", getIncrementedOrderNo()),
    ACTION_ITEMS_DETAILS("action_items_details", getIncrementedOrderNo()),

    /**
     * START_TELEMETRY_PROCESS and FINISH_TELEMETRY_PROCESS reuse the key "version".
     * getByName("version") stops at VERSION, which is declared first, so these two can be reached
     * only by direct reference. They still take their own order numbers, the last two the counter
     * hands out.
     */
    START_TELEMETRY_PROCESS("version", getIncrementedOrderNo()),
    FINISH_TELEMETRY_PROCESS("version", getIncrementedOrderNo());

    /**
     * The lowercase telemetry key returned by getName. It is separate from Enum.name(), which
     * yields the constant identifier.
     */
    private final String name;

    /**
     * Position fixed at construction. Each constructor call receives a fresh counter value, so no
     * two constants share one.
     */
    private final int orderNo;

    /**
     * Java runs static initializers in textual order, so this assignment executes only after every
     * constant above has been built. While the constants are built, the counter climbs from its
     * default 0; this line then sets it back to 0.
     */
    private static int incrementedOrderNo = 0;

    /**
     * Pre-increment returns the new value, so the first call yields 1. After class initialization
     * the counter is 0 again, so a call from outside returns 1, then 2, which are the same numbers
     * already held by VERSION and PLATFORM.
     */
    public static int getIncrementedOrderNo() {
        return ++incrementedOrderNo;
    }

    /**
     * Enum constructors are implicitly private, so only the constant list above calls this,
     * passing a literal key and the next counter value.
     */
    TransformationRecordType(String name, int orderNo) {
        this.name = name;
        this.orderNo = orderNo;
    }

    @Override
    public String getName() {
        // Returns the key given at construction, for example "indexes" for INDEXS.
        return name;
    }

    @Override
    public int getOrderNo() {
        // Returns the declaration-order position, starting at 1 for VERSION.
        return orderNo;
    }

    /**
     * Get enum value by name
     *
     * @param name type name
     * @return type
     */
    public static RecordType getByName(String name) {
        // Stays null unless some constant's key matches.
        RecordType result = null;
        // values() returns the constants in declaration order and builds a new array on each call.
        // The scan is linear, and the earliest declared constant with a matching key wins.
        for (RecordType recordType : TransformationRecordType.values()) {
            // Comparison is exact and case-sensitive, so "Version" matches nothing. Every key is a
            // non-null literal, so a null argument compares unequal each time instead of throwing.
            if (recordType.getName().equals(name)) {
                result = recordType;
                break;
            }
        }

        // Returns null for an unknown, differently cased or null name, so callers must check
        // before using the result.
        return result;
    }
}
