/*
 * Merges a vendor column rule, an optional per-column map and the column's data type into one
 * immutable set of extraction settings, which Column and CsvColumnTransformer read. Most flags are
 * copied straight from the rule. Only the NUL replacement character is parsed. For translate and
 * the getter type, the column map can override the rule.
 */
package com.amazon.dmt.extractor;

final class ColumnRule {
    private final boolean del;
    private final boolean off;
    private final int extractMode;
    private final boolean escapingCharacters;
    private final Character change0x00to;
    private final boolean lob;
    private final String lobFileExtension;
    private final String lobExist;
    private final String dataType;
    private final String translate;
    private final ColumnGetterType columnGetterType;

    ColumnRule(VendorSettingsColumnRule vendorSettingsColumnRule,
               VendorSettingsColumnMap vendorSettingsColumnMap,
               String dataType) {
        this.del = vendorSettingsColumnRule.isDel();
        this.off = vendorSettingsColumnRule.isOff();
        this.extractMode = vendorSettingsColumnRule.getExtractMode();
        this.escapingCharacters = vendorSettingsColumnRule.isEscapingCharacters();
        String change0x00 = vendorSettingsColumnRule.getChange0x00to();
        if (change0x00 != null && !change0x00.isEmpty()) {
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x20",
            // "#20", "32" and "040" all give 32, a space. The int is then narrowed to char, and
            // text that is not a number throws NumberFormatException out of the constructor.
            this.change0x00to = (char) Integer.decode(change0x00).intValue();
        } else {
            // A null or empty setting is kept as a null Character, which getChange0x00to returns
            // as is.
            this.change0x00to = null;
        }
        this.lob = vendorSettingsColumnRule.isLob();
        this.lobFileExtension = vendorSettingsColumnRule.getLobFileExtension();
        this.lobExist = vendorSettingsColumnRule.getLobExist();
        this.dataType = dataType;
        // With a column map, the map's non-empty translate wins over the rule's, and the map's
        // getter type is used when it is set. Without a map, the rule's translate and the String
        // getter apply.
        if (vendorSettingsColumnMap != null) {
            String columnRuleTranslate = vendorSettingsColumnMap.getTranslate();
            if (columnRuleTranslate != null && !columnRuleTranslate.isEmpty()) {
                this.translate = columnRuleTranslate;
            } else {
                // Use rule translate in case column map translate is 'NULL'
                this.translate = vendorSettingsColumnRule.getTranslate();
            }
            ColumnGetterType columnRuleGetterType = vendorSettingsColumnMap.getColumnGetterType();
            if (columnRuleGetterType != null) {
                this.columnGetterType = columnRuleGetterType;
            } else {
                // Use default in case ColumnGetterType is 'NULL'
                this.columnGetterType = ColumnGetterType.String;
            }
        } else {
            this.translate = vendorSettingsColumnRule.getTranslate();
            this.columnGetterType = ColumnGetterType.String;
        }
    }

    boolean isDel() {
        return del;
    }

    boolean isOff() {
        return off;
    }

    int getExtractMode() {
        return extractMode;
    }

    boolean isEscapingCharacters() {
        return escapingCharacters;
    }

    Character getChange0x00to() {
        return change0x00to;
    }

    boolean isLob() {
        return lob;
    }

    String getLobFileExtension() {
        return lobFileExtension;
    }

    String getLobExist() {
        return lobExist;
    }

    String getDataType() {
        return dataType;
    }

    String getTranslate() {
        return translate;
    }

    ColumnGetterType getColumnGetterType() {
        return columnGetterType;
    }

}
