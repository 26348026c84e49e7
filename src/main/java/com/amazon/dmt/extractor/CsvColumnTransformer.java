/*
 * Turns one extracted row, given as raw bytes per cell, into a single delimited line that ends in
 * a line feed. The constructor fixes a charset per column, pre-encodes the null marker in exact,
 * upper and lower case, and builds two escaping transformers. buildLine then walks the cells by
 * position, writing the marker for nulls and passing the other cells to appendValue for quoting
 * and escaping.
 */
package com.amazon.dmt.extractor;

import static com.amazon.dmt.extractor.DataTransformer.BACK_SLASH;
import static com.amazon.dmt.extractor.DataTransformer.DOUBLE_QUOTES;
import static com.amazon.dmt.extractor.DataTransformer.LF;
import static com.amazon.dmt.extractor.DataTransformer.ZERO;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.amazon.dmt.extractor.CharacterDataTransformer.CharacterDataTransformerBuilder;

import java.nio.charset.Charset;
import java.util.List;

class CsvColumnTransformer {
    private static final Charset LATIN9 = Charset.forName("ISO-8859-15");
    private final List<Column> columns;
    private final String nullValueReplacement;
    private final String csvDelimiter;
    private final byte[] byteNullValueReplacement;
    private final byte[] upperNullValueReplacement;
    private final byte[] lowerNullValueReplacement;
    private final int nullValueLength;
    private final CharacterDataTransformer charDataTransformer;
    private final CharacterDataTransformer nullValueDataTransformer;
    private final Charset[] columnCharsets;

    CsvColumnTransformer(List<Column> columns, String nullValueReplacement, String csvDelimiter) {
        this.columns = columns;
        columnCharsets = new Charset[columns.size()];
        for (int i = 0; i < columnCharsets.length; i++) {
            // Types are compared upper-cased, so nchar and NVarChar also decode as UTF-8. Every
            // other type decodes as ISO-8859-15, and a null data type throws here.
            String dataType = columns.get(i).getColumnRule().getDataType().toUpperCase();
            columnCharsets[i] = "NCHAR".equals(dataType) || "NVARCHAR".equals(dataType) ? UTF_8 : LATIN9;
        }
        this.nullValueReplacement = nullValueReplacement;
        this.csvDelimiter = csvDelimiter;
        // Pre-calculate null values
        byteNullValueReplacement = nullValueReplacement.getBytes(US_ASCII);
        nullValueLength = byteNullValueReplacement.length;
        upperNullValueReplacement = nullValueReplacement.toUpperCase().getBytes(US_ASCII);
        lowerNullValueReplacement = nullValueReplacement.toLowerCase().getBytes(US_ASCII);
        // we will transform double quotes to '\"'
        charDataTransformer = new CharacterDataTransformerBuilder()
                .rule('"', BACK_SLASH + "\"")
                .rule(ZERO, " ")
                .build();
        // When upper-case or lower-case version of nullValueReplacement will be used
        nullValueDataTransformer = new CharacterDataTransformerBuilder()
                .rule('"', BACK_SLASH + "\"")
                .rule(ZERO, " ")
                .rule(BACK_SLASH, BACK_SLASH + "\\")
                .build();
    }

    private boolean isNull(byte[] cell) {
        // Requires an exact byte match: with the marker NULL, a cell holding NULL counts as null,
        // but null or Null does not.
        if (nullValueLength != cell.length) {
            return false;
        }
        for (int i = 0; i < nullValueLength; i++) {
            if (cell[i] != byteNullValueReplacement[i]) {
                return false;
            }
        }
        return true;
    }

    private StringBuilder appendValue(StringBuilder sb,
                                      byte[] cell,
                                      int columnIndex) {
        if (cell.length == 0) {
            return sb;
        }
        String cellValue;
        // It is the special case because the first '\' is escaping char (i.e. in case of '\N' and '\n')
        // so will treat it like it is the word 'SomeNull' in two different cases
        if (cell[0] == BACK_SLASH && nullValueLength + 1 == cell.length) {
            int ind = 0;
            for (; ind < nullValueLength; ind++) {
                if (cell[ind + 1] != upperNullValueReplacement[ind] && cell[ind + 1] != lowerNullValueReplacement[ind])
                {
                    break;
                }
            }
            if (ind == nullValueLength) {
                return nullValueDataTransformer.append(sb,
                        new String(cell, 1, nullValueLength, columnCharsets[columnIndex]));
            }
            cellValue = new String(cell, columnCharsets[columnIndex]);
        } else {
            cellValue = new String(cell, columnCharsets[columnIndex]);
        }
        // Other cells are wrapped in double quotes. Embedded quotes become \" and NUL characters
        // become spaces, while backslashes are left unchanged; for example, the bytes a"b produce
        // "a\"b".
        sb.append(DOUBLE_QUOTES);
        charDataTransformer.append(sb, cellValue)
                .append(DOUBLE_QUOTES);
        return sb;
    }

    String buildLine(byte[][] byteRow) {
        // Estimates capacity as three extra chars per cell plus the cell or marker length; adding
        // 1.5f and truncating adds one. For example, a 3-byte cell and a null cell with the marker
        // NULL give 6+3+4+1 = 14, and any escaping beyond that grows the builder.
        int dataSize = byteRow.length * 3;
           for (byte[] byteCell : byteRow) {
            dataSize += (byteCell == null)
                    ? nullValueLength
                    : byteCell.length;
        }
        StringBuilder sb = new StringBuilder((int) (dataSize + 1.5f));
        for (int i = 0; i < byteRow.length; i++) {
            byte[] cell = byteRow[i];
            // Null references and cells byte-equal to the marker are both written as the bare,
            // unquoted marker.
            if (cell == null || isNull(cell)) {
                sb.append(nullValueReplacement);
            } else if (cell.length > 0) {
                appendValue(sb, cell, i);
            }
            sb.append(i == byteRow.length - 1 ? LF : csvDelimiter);
        }
        return sb.toString();
    }
}
