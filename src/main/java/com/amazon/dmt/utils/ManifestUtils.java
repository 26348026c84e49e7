/*
 * Eager singleton that locates the file or folder a class was loaded from. It then reads the
 * Implementation-Version main attribute of the manifest that LoaderTools returns for that path.
 */
package com.amazon.dmt.utils;

import com.amazon.dmt.tools.LoaderTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.jar.Attributes;

/**
 * Reads the agent's build information from the manifest of the jar that holds a class.
 */
public final class ManifestUtils {

    private static final ManifestUtils INSTANCE = new ManifestUtils();

    private static final String MANIFEST_NAME = "/META-INF/MANIFEST.MF";

    private ManifestUtils() {
    }

    public static ManifestUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the Implementation-Version of the jar the class was loaded from. A class loaded from a
     * folder has no jar manifest, so an IOException is thrown, as for an unreadable jar.
     */
    public String getInfoFromManifest(Class<?> clazz) throws IOException {
        String jarFile;
        try {
            // Passing the code-source URL through toURI and Paths gives a platform path with
            // escapes such as %20 decoded. A malformed URI is rethrown as IOException, so callers
            // handle a single checked type.
            jarFile = Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        // Attributes.getValue returns null when the manifest has no Implementation-Version entry.
        return LoaderTools.getManifest(jarFile, MANIFEST_NAME).getMainAttributes()
                .getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    }
}
