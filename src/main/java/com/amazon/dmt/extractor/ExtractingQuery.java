/*
 * Immutable holder for one extraction query: its text, its columns, the expected row and LOB
 * counts, three command texts (context, time zone and NLS date language), unique columns and
 * target column names. The constructor also works out an approximate output line width from the
 * columns' display widths. The list and array arguments are stored as given, not copied.
 */
package com.amazon.dmt.extractor;

import java.util.List;

/**
 * Contains query to extract data and its parameters
 */
class ExtractingQuery {

  /**
   * Three characters per column: two double-quote marks plus one pipe, so 1 * 2 + 1 = 3.
   */
  private static int DELIMITERS_SIZE = ("\"").length() * 2 + "|".length();

  private final String queryText;
  private final List<Column> columns;
  private final long rowCount;
  private final long lobCount;
  private final String contextCommandText;
  private final String timeZoneCommandText;
  private final String nlsDateLanguageCommandText;
  private final String[] uniqueColumns;
  private final int approximateLineWidth;
  private final List<String> targetColumnNames;


  ExtractingQuery(String queryText,
			 List<Column> columns,
			 long rowCount,
			 long lobCount,
			 String contextCommandText,
			 String timeZoneCommandText,
			 String nlsDateLanguageCommandText,
			 String[] uniqueColumns,
			 List<String> targetColumnNames) {
    this.queryText = queryText;
    this.columns = columns;
    this.rowCount = rowCount;
    this.lobCount = lobCount;
    this.contextCommandText = contextCommandText;
    this.timeZoneCommandText = timeZoneCommandText;
    this.nlsDateLanguageCommandText = nlsDateLanguageCommandText;
    this.uniqueColumns = uniqueColumns;
    // Each column adds its display width plus 3, and then 10% is added using integer division. For
    // widths 10 and 20 that gives 13 + 23 = 36, then 36 + 3 = 39. An empty column list gives 0.
    int rowsDisplayWidth = columns.stream().mapToInt(c -> c.getDisplayWidth() + DELIMITERS_SIZE).sum();
    approximateLineWidth = rowsDisplayWidth + rowsDisplayWidth / 10;
    this.targetColumnNames = targetColumnNames;
  }

  String getQueryText() {
    return queryText;
  }

  List<Column> getColumns() {
    return columns;
  }

  long getRowCount() {
    return rowCount;
  }

  long getLobCount() {
    return lobCount;
  }

  String getContextCommandText() {
    return contextCommandText;
  }

	String getTimeZoneCommandText() {
		return timeZoneCommandText;
	}

	String getNlsDateLanguageCommandText() {
		return nlsDateLanguageCommandText;
	}

	String[] getUniqueColumns() {
    return uniqueColumns;
  }

  int getApproximateLineWidth() {
    return approximateLineWidth;
  }

  List<String> getTargetColumnNames() {
    return targetColumnNames;
  }
}
