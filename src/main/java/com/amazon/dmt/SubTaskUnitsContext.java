package com.amazon.dmt;

import com.amazon.dmt.common.SubTaskUnitInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The shared root folder, leading folders and copy command header of a set of data units, together with the
 * context of each unit.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
class SubTaskUnitsContext implements Serializable {

    /**
     * The root of the folders.
     */
    private String rootFolder;

    /**
     * The first three sub-folders, shared by all units.
     */
    private String[] folders;

    /**
     * The header of the copy command.
     */
    private String copyCommandHeader;

    /**
     * Holds one entry per input unit, in input order. An entry is null where the input element was
     * null.
     */
    private List<UnitContext> unitsContext;

    /**
     * not public.
     */
    SubTaskUnitsContext() {
    }

    /**
     * Keeps the given array and list as they are, without copying them.
     */
    SubTaskUnitsContext(String rootFolder, String[] folders, String copyCommandHeader,
            List<UnitContext> unitsContext) {
        this.rootFolder = rootFolder;
        this.folders = folders;
        this.copyCommandHeader = copyCommandHeader;
        this.unitsContext = unitsContext;
    }

    /**
     * Takes the shared values from the unit with id 1; each unit keeps its folders after the first three.
     *
     * @param stui a list of SubTaskUnitInfo
     * @return a new instance of SubTaskUnitsContext, or null if the list is null or empty
     */
    static SubTaskUnitsContext createInstance(List<SubTaskUnitInfo> stui) {
        if (stui != null && !stui.isEmpty()) {
            // Throws NoSuchElementException when no unit has id 1. The shared root, folders and
            // header all come from that one unit, whatever the other units hold.
            SubTaskUnitInfo firstUnit = stui.stream().filter(u -> u != null && u.getUnit().getUnitId() == 1).findFirst().get();
            String rootFolder = firstUnit.getUnit().getRootFolder();
            // Always yields three entries: a shorter array is padded with nulls and a longer one
            // is cut. Example: folders a,b,c,d,e give a,b,c here, and d,e stay with the unit.
            String[] folders = Arrays.copyOf(firstUnit.getUnit().getFolders(), 3);
            String copyCommandHeader = firstUnit.getUnit().getCopyCommandHeader();

            // -1 marks an unset value and is stored as null
            List<UnitContext> unitsContext = stui.stream().map(ui -> {
                if (ui == null) {
                    return null;
                } else {
                    // Each unit's folder array needs at least three entries, or copyOfRange throws
                    // IllegalArgumentException. Only the folders after the third are kept per
                    // unit.
                    return new UnitContext(
                            Arrays.copyOfRange(ui.getUnit().getFolders(), 3, ui.getUnit().getFolders().length),
                            ui.getUnit().getFiles(), ui.getUnit().getUnitId(),
                            ui.getUnit().getRowBegin() == -1 ? null : ui.getUnit().getRowBegin(),
                            ui.getUnit().getRowEnd() == -1 ? null : ui.getUnit().getRowEnd(),
                            ui.getUnit().getUnitRowCount() == -1 ? null : ui.getUnit().getUnitRowCount(),
                            ui.getUnit().getOrderKeyBegin() == -1 ? null : ui.getUnit().getOrderKeyBegin(),
                            ui.getUnit().getOrderKeyEnd() == -1 ? null : ui.getUnit().getOrderKeyEnd(),
                            ui.getUploadingInfo(), ui.getCopyingInfo(),
                            ui.getSizeOfUploadedData() == -1 ? null : ui.getSizeOfUploadedData(),
                            ui.isS3Cleaned(), ui.isLocalCleaned());
                }
            }).collect(Collectors.toList());
            return new SubTaskUnitsContext(rootFolder, folders, copyCommandHeader, unitsContext);
        }
        return null;
    }

    /**
     * @return The root of the folders.
     */
    public String getRootFolder() {
        return rootFolder;
    }

    /**
     * @param rootFolder The root of the folders.
     */
    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /**
     * @return The folders.
     */
    public String[] getFolders() {
        return folders;
    }

    /**
     * @param folders The folders.
     */
    public void setFolders(String[] folders) {
        this.folders = folders;
    }

    /**
     * @return The header of the copy command.
     */
    public String getCopyCommandHeader() {
        return copyCommandHeader;
    }

    /**
     * @param copyCommandHeader The header of the copy command.
     */
    public void setCopyCommandHeader(String copyCommandHeader) {
        this.copyCommandHeader = copyCommandHeader;
    }

    /**
     * @return the unitsContext
     */
    public List<UnitContext> getUnitsContext() {
        return unitsContext;
    }

    /**
     * @param unitsContext the unitsContext to set
     */
    public void setUnitsContext(List<UnitContext> unitsContext) {
        this.unitsContext = unitsContext;
    }
}
