/*
 * Turns the semicolon-separated driver-files setting into full paths under the path that
 * LoaderTools reports for this class's jar.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.tools.LoaderTools;

import java.nio.file.FileSystems;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VendorSettingsDefault {

    private final String driverFiles;

    VendorSettingsDefault(VendorSettings vendorSettings) {
        String pathJar = LoaderTools.getPathJar(VendorSettingsDefault.class)
                .normalize()
                .toAbsolutePath()
                .toString();

        // Requires a driver-files property. Empty pieces are dropped: with the jar path /opt/tool
        // and a slash separator, a.jar;;b.jar becomes /opt/tool/a.jar;/opt/tool/b.jar.
        String[] split = vendorSettings.getProperties()
                .get("driver-files")
                .split(";");

        this.driverFiles = Stream.of(split)
                .filter(fileName -> !fileName.isEmpty())
                .map(fileName -> String.join(FileSystems.getDefault().getSeparator(), pathJar, fileName))
                .collect(Collectors.joining(";"));
    }

    public String getDriverFiles() {
        return driverFiles;
    }

}
