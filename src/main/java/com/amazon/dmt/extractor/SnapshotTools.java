package com.amazon.dmt.extractor;

import com.amazon.dmt.logs.LogWrapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Snapshot tools.
 * Create and update cells in snapshot structure
 *      |-snapshot.xml
 *      |-<unit folder>/snapshot_<unit folder>.xml
 */
final class SnapshotTools {
    private final LogWrapper logWrapper;

    // log message
    private final String message;

    // snapshot location
    private final String location;

    // JAXB Snapshot
    private AbstractJaxbTools<Snapshot> jaxbSnapshot;

    // JAXB snapshot unit
    private AbstractJaxbTools<SnapshotUnit> jaxbSnapshotUnit;

    // the number of current unit
    // if unit will be changed, then we need to load new SnapshotUnit and update the reference 'jaxbSnapshotUnit'
    private int unit = 0;

    /**
     * The constructor
     * @param logWrapper     LogWrapper
     * @param message        message prefix for logging
     * @param location       snapshot location
     */
    SnapshotTools(final LogWrapper logWrapper, final String message, final String location) {
        this.logWrapper = logWrapper;
        this.message = message;
        this.location = location;
    }


    /**
     * Load snapshot metadata from file
     * @param fromName    - snapshot name
     * @param orderBy     - order by
     * @param whereCondition - where condition
     * @return Snapshot
     */
    Snapshot load(final String fromName, final String orderBy, final String whereCondition) {
        // get jaxb loader
        if (jaxbSnapshot == null) {
            // The loader is created on first use and then reused. save(Snapshot) reads this field,
            // so at least one call to this load must come first, otherwise requireNonNull in save
            // throws NullPointerException.
            jaxbSnapshot = new AbstractJaxbTools<Snapshot>(logWrapper, Snapshot.class, Paths.get(location).resolve("snapshot.xml"), message) {};
        }

        // load
        Snapshot result = jaxbSnapshot.load();
        // A null from the loader is treated as "no snapshot.xml yet". A new Snapshot is built from
        // the arguments, and it is not written to disk until save(Snapshot) is called.
        if (Objects.isNull(result)) {
            result = new Snapshot(fromName, orderBy, whereCondition, location);
        }
        return result;
    }

    /**
     * Load snapshot metadata from unit file
     * @param unit    - unit (number of subfolder where located snapshot unit)
     * @param rowBegin - row begin
     * @return SnapshotUnit
     */
    SnapshotUnit load(final int unit, final long rowBegin) {
        // get jaxb loader
        this.jaxbSnapshotUnit = getJAXbSnapshotUnit(unit);

        // load
        SnapshotUnit result = jaxbSnapshotUnit.load();
        // The same fallback applies here. Callers that pass Long.MIN_VALUE as rowBegin can tell a
        // freshly built unit from a stored one by that value.
        if(Objects.isNull(result)) {
            result = new SnapshotUnit(unit, rowBegin);
        }
        return result;
    }

    /**
     * save snapshot metadata
     * @param value - Snapshot to save
     */
    void save(final Snapshot value) {
        // jaxbSnapshot stays null until load(fromName, orderBy, whereCondition) has run.
        save(this.jaxbSnapshot, value);
    }

    /**
     * save snapshot unit metadata
     * @param value - SnapshotUnit to save
     */
    void save(final SnapshotUnit value) {
        // The loader is chosen by the unit number stored in the value. Saving a unit other than
        // the cached one replaces the cached loader.
        save(getJAXbSnapshotUnit(value.getUnit()), value);
    }

    //
    // PRIVATE UTILITY METHODS
    //

    /**
     * save data to disk
     *
     * @param jaxbTools JAXB save/load data metadata tool
     * @param snapshot - data to save
     */
    private <T> void save(final AbstractJaxbTools<T> jaxbTools, final T snapshot) {
        // check data
        Objects.requireNonNull(jaxbTools);
        Objects.requireNonNull(snapshot);

        // save
        jaxbTools.save(snapshot);
    }

    /**
     * Get jaxb loader for given unit. If loader was created yet.
     * then will be returned saved instance. Otherwise instance will be created.
     * Unit parameter is using to define snapshot location on disk, so if unit will
     * be changed, then instance will be recreated.
     *
     * @param unit - unit number
     * @return
     */
    private AbstractJaxbTools<SnapshotUnit> getJAXbSnapshotUnit(final int unit) {
        // unit is change, then jaxb tool should be recreate
        if (this.unit != unit) {
            // Only one unit loader is cached at a time, because its file path depends on the unit
            // number. Switching units drops it.
            this.jaxbSnapshotUnit = null;
        }

        // first create instance of SnapshotUnit
        if (this.jaxbSnapshotUnit == null) {
            this.jaxbSnapshotUnit = new AbstractJaxbTools<SnapshotUnit>(logWrapper, SnapshotUnit.class, getPathSnapshotUnit(location, unit), message) {};
            // The unit number is recorded only when a loader is created. The field starts at 0
            // with a null loader, so the first call always creates one.
            this.unit = unit;
        }

        return jaxbSnapshotUnit;
    }

    /**
     * Get path to snapshot file with metadata for unit
     * @param location - location to snapshot
     * @param unit     - unit number
     * @return
     */
    private Path getPathSnapshotUnit(final String location, final int unit) {
        // file name Unit Info file
        final String unitFolder = ExtractorUtils.getUnitFolder(unit);
        // For a unit folder name F the path is <location>/F/snapshot_F.xml.
        return Paths.
                get(location).
                resolve(unitFolder).
                resolve(String.join("","snapshot_", unitFolder ,".xml"));
    }


    //
    // Methods to work with snapshot unit entry
    //

    /**
     * Create snapshot unit entry
     * @param snapshotUnit - SnapshotUnit
     * @param entryKey - unique key to the List 'container' on SnapshotUnit
     * @return
     */
    SnapshotUnitEntry createSnapshotUnitEntry(final SnapshotUnit snapshotUnit, final String entryKey) {
        // check data
        Objects.requireNonNull(snapshotUnit);
        // put replaces any entry already stored under this key. The new entry has chunk 0,
        // rowCount 0 and null keys until its setters are called.
        Objects.requireNonNull(entryKey);

        // create entry
        final SnapshotUnitEntry result = new SnapshotUnitEntry();

        // put to container
        snapshotUnit.getEntries().put(entryKey, result);

        // return reference to entry
        return result;
    }

    /**
     * Recalculate row count for snapshot unit
     * @param snapshotUnit - SnapshotUnit
     * @return
     */
    SnapshotUnit calculateSnapshotUnit(final SnapshotUnit snapshotUnit) {
        // check data
        Objects.requireNonNull(snapshotUnit);

        // recalculate
        long rowCount =
        snapshotUnit.getEntries().
                entrySet().
                stream().
                map(mapEntry -> mapEntry.getValue()).
                mapToLong(SnapshotUnitEntry::getRowCount).
                reduce(0L, (unitRowCount, entryRowCount) -> unitRowCount + entryRowCount);

        // update
        snapshotUnit.setRowCount(rowCount);

        // return reference
        return snapshotUnit;
    }

    /**
     * Get list of all snapshot units for upload
     * @param unit  - newest units number
     * @return
     */
    List<SnapshotUnit> getListSnapshotUnit4Upload(final int unit) {
        // result
        final List<SnapshotUnit> result = new ArrayList<>();

        // walk from the newest unit down to older ones
        for (int index = unit; index > 0; index --) {
            // load
            SnapshotUnit snapshotUnit = load(index, Long.MIN_VALUE);

            // basically we have wrong / not exists unit
            if (snapshotUnit.getRowBegin() == Long.MIN_VALUE) break;

            // broke loop (we have finished unit, and do not touch it for upload)
            if (snapshotUnit.getUnit() < unit && snapshotUnit.isFinished()) break;

            // update and mark unit as finished
            if (snapshotUnit.isFinished() == false) {
                // The walk runs from the given unit down to 1. It stops at the first unit that is
                // missing or stored with rowBegin Long.MIN_VALUE, or at the first older unit
                // already finished. The given unit is included even if it is finished. Example:
                // unit=5, units 5 and 4 unfinished, unit 3 finished gives [5, 4], newest first.
                snapshotUnit.setFinished(true);
                // Every unit that is returned is persisted as finished. A later call therefore
                // stops at these units, unless one of them is the unit it was asked for.
                save(snapshotUnit);
            }

            // collect
            result.add(snapshotUnit);
        }

        // return collection
        return result;
    }

    /**
     * Get list of files to exclude from processing,
     * because this date was upload earlier
     * Remove from results data which belongs to higher chunk, then current
     * @param unit             - current unit
     * @param chunk            - current chunk
     * @return
     */
    List<String> getListExcludeFilesInUnit(final int unit, final int chunk) {
        // load metadata
        final SnapshotUnit snapshotUnit = load(unit, Long.MIN_VALUE);

        // save all entries what are belongs to chunks less or equals then propose
        final Map<String, SnapshotUnitEntry> entries = new LinkedHashMap<>();
        // Entries with a chunk above the given one are dropped, keeping insertion order. The
        // trimmed map is written back below, so the removal is permanent. A missing unit is built
        // empty and then saved.
        snapshotUnit.
                getEntries().
                entrySet().
                stream().
                filter(e -> e.getValue().getChunk() <= chunk).
                forEachOrdered(e -> entries.put(e.getKey(), e.getValue()));

        // update collection
        snapshotUnit.setEntries(entries);

        // recalculate
        calculateSnapshotUnit(snapshotUnit);

        // save
        save(snapshotUnit);

        // result
        List<String> result = null;

        // check
        if (snapshotUnit.getEntries().isEmpty() == false) {
            // name of saved unit
            final String nameSnapshotUnit = getPathSnapshotUnit(location, unit).getFileName().toString();

            // generate result one by one
            result =
                    Stream.concat(
                            snapshotUnit.
                                    getEntries().
                                    entrySet().
                                    stream().
                                    filter(entry -> entry.getValue().getChunk() <= chunk).
                                    map(entry -> entry.getKey()),
                            Stream.of(nameSnapshotUnit)
                    ).collect(Collectors.toList());
        }

        // The result is null, not an empty list, when no entries remain. Otherwise it holds the
        // entry keys followed by the unit's own metadata file name. Example: entries a(chunk 1),
        // b(chunk 2), c(chunk 3) with chunk=2 give [a, b, snapshot_F.xml], and c is removed from
        // the file.
        return result;
    }
}
