/*
 * Reads one ResultSet cell at a given index as type R.
 */
package com.amazon.dmt.extractor;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
interface ColumnGetter<R> {
    R apply(ResultSet rs, int columnIndex) throws SQLException;
}
