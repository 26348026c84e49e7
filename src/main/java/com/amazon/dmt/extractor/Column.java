/*
 * Holds one result-set column's metadata and pairs it with the ColumnRule and DataTransformer that
 * govern its extraction. getValue reads a cell through the getter chosen by the rule's
 * ColumnGetterType. So the value that comes back, a String, a stream or null, depends on that rule
 * and not on the column itself.
 */
package com.amazon.dmt.extractor;

import java.sql.ResultSet;
import java.sql.SQLException;

class Column {
    private final int columnIndex; // The number of the column in the ResultSet.
    private final String name;     // The name of the column.
    private final boolean nullable;
    private final int displayWidth;
    private final ColumnRule columnRule;

    private final DataTransformer dataTransformer;

    Column(int columnIndex, String name, String nullable, int displayWidth,
           ColumnRule columnRule,
           DataTransformer dataTransformer) {
        this.columnIndex = columnIndex;
        this.name = name;
        // Only a flag equal to "n" after trimming, in any case, marks the column as not nullable.
        // Any other text, including an empty string, counts as nullable, and the flag must not be
        // null.
        this.nullable = !"n".equalsIgnoreCase(nullable.trim());
        this.displayWidth = displayWidth;
        this.columnRule = columnRule;
        this.dataTransformer = dataTransformer;
    }

    int getColumnIndex() {
        return columnIndex;
    }

    String getName() {
        return name;
    }

    int getExtractMode() {
        return columnRule.getExtractMode();
    }

    boolean isNullable() {
        return nullable;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    ColumnRule getColumnRule() {
        return columnRule;
    }

    public DataTransformer getDataTransformer() {
        return dataTransformer;
    }

    <R> R getValue(ResultSet rs, int columnIndex) throws SQLException {
        return columnRule.getColumnGetterType().<R>getColumnGetter().apply(rs, columnIndex);
    }
}
