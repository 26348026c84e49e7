/*
 * Holds the folder and file names used for LOB storage and static helpers that build folder paths
 * and pick LOB columns. A table's LOB files sit in a folder whose name ends in _lobs, with one
 * subfolder per column index; the single-letter names mark the assistant, extract, upload and hash
 * subfolders, and resume.txt is the per-column resume file.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

interface LOBUtils {
    String FOLDER_LOBS = "_lobs";
    String FOLDER_ASSISTANT = "a";
    String FOLDER_EXTRACT = "e";
    String FOLDER_UPLOAD = "u";
    String FOLDER_HASH = "h";
    String FILE_RESUME = "resume.txt";


    static FilesTools createFilesTools(LogWrapper logWrapper, ExtractingRequest extractingRequest) {
        return new FilesTools(logWrapper,
                extractingRequest.getTargetLocation().getLocation(),
                /*filesFolder*/getFolders(extractingRequest));
    }


    static String[] getFolders(final ExtractingRequest extractingRequest) {
        String[] result = ExtractorUtils.getFolders(extractingRequest);
        //Setting files of large objects
        int index = result.length - 1; //It is the last folder of the table
        // Changes the array in place; e.g. a last folder named orders becomes orders_lobs.
        result[index] = String.join("", result[index], FOLDER_LOBS);
        return result;
    }


    /**
     * One-element array holding the decimal index, e.g. 5 gives {"5"}.
     */
    static String[] getFolders(int columnIndex) {
        return Stream.of(getFolder(columnIndex))
                .toArray(String[]::new);
    }

    static String getFolder(int columnIndex) {
        return Integer.toString(columnIndex);
    }

    static String[] getBlobFolders(final Column column) {
        return getFolders(column.getColumnIndex());
    }


    static List<Column> getColumns(VendorExtractor vendorExtractor, List<Column> columns) {
        // A column is kept only if its rule is not switched off and marks it as a LOB.
        Predicate<Column> filter = column -> {
            if(column.getColumnRule().isOff()) {
                return false;
            }
            if(!column.getColumnRule().isLob()) {
                return false;
            }
            return true;
        };
        List<Column> result = columns.stream() //List<Column>->Stream<Column>
                .filter(filter)
                .collect(Collectors.toList()); //List<Column>
        return result;
    }
}
