package com.amazon.dmt.extractor.enums;

/**
 * Never does not do sorting, Sorting and Sorting After Fail are different at which stage of extraction the sorting is done
 * 1. Sorting - The extraction process is interrupted after each chunk, before writing it to file system, sorts it in
 * memory and then writes to FS
 * 2. Sorting After Failure, if FS write is OK, only update records with no values in target, those values would be
 * updated in part II of broken
 */
public enum TaskSortingType {
    /**
     * Only the order of constants here fixes their ordinal values.
     */
    NEVER,SORTING,SORTING_AFTER_FAIL;
}
