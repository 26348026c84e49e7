/*
 * Creates, fills and stores LOB snapshots through the JAXB base class, which is bound to
 * lobsnapshot.xml in the folder given by FilesTools. A new snapshot gets the output folder as its
 * location and lists the snapshot file's own name among its files. Callers then add the current
 * row's key values and one path per active LOB column.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class LOBSnapshotTools extends AbstractJaxbTools<LOBSnapshot> {
    private final String location;


    LOBSnapshotTools(LogWrapper logWrapper, String message, FilesTools filesTools) {
        super(logWrapper, LOBSnapshot.class, filesTools.getPathFile("lobsnapshot.xml"), message);
        this.location = filesTools.getOutFolder();
    }


    LOBSnapshot createSnapshot() {
        LOBSnapshot result = new LOBSnapshot(location);
        result.getFiles().add(getPath().getFileName().toString());
        return result;
    }


    Map<String, String> getKeysValue(LOBSnapshot lobSnapshot) {
        return lobSnapshot.getKeys();
    }

    /**
     * Writes into the snapshot's live key map, so values from an earlier row under the same column
     * names are overwritten; getString stores a SQL NULL as null.
     */
    void createKeysValue(LOBSnapshot lobSnapshot, ResultSet rs, String... uniqueColumns) throws SQLException {
        Map<String, String> keys = getKeysValue(lobSnapshot);
        for(String uniqueColumn : uniqueColumns){
            keys.put(uniqueColumn, rs.getString(uniqueColumn));
        }
    }

    void addColumns(VendorExtractor vendorExtractor, LOBSnapshot lobSnapshot, List<Column> columns) {
        Consumer<Column> c = column -> addColumns(lobSnapshot, column.getColumnIndex(), LOBUtils.getFolders(column.getColumnIndex()));
        LOBUtils.getColumns(vendorExtractor, columns).stream()
                .forEach(c);
    }

    /**
     * The path is the folders joined with a slash, e.g. folders {"3"} give path 3, stored under
     * the column index and replacing any earlier entry for it.
     */
    void addColumns(LOBSnapshot lobSnapshot, int columnIndex, String[] folders) {
        LOBSnapshotColumn lobSnapshotColumn = new LOBSnapshotColumn();
        lobSnapshotColumn.setPath(
                Stream.of(folders)
                        .collect(Collectors.joining("/")));
        lobSnapshot.getColumns().put(columnIndex, lobSnapshotColumn);
    }
}
