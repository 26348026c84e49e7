package com.amazon.sct.base.transformer.enums;

/**
 * Two ways of saving SQL: in one file or in one folder.
 */
public enum SqlSavingMode {
    IN_ONE_FILE,
    IN_ONE_FOLDER
}
