/*
 * Loads, saves and deletes a single object of one type as XML at a fixed path, logging each step
 * at debug level with a prefix supplied by the caller. Load and save log I/O errors and do not
 * rethrow them, whereas delete passes its I/O errors to the caller.
 */
package com.amazon.dmt.extractor;

import com.amazon.dmt.jaxb.XmlTools;
import com.amazon.dmt.logs.LogWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

abstract class AbstractJaxbTools<T> {

    private final LogWrapper logWrapper;
    private final Class<T> clazz;
    private final Path path;
    private final String messagePrefix;

    protected AbstractJaxbTools(LogWrapper logWrapper, Class<T> clazz, Path path, String messagePrefix) {
        this.logWrapper = logWrapper;
        this.clazz = clazz;
        this.path = path;
        this.messagePrefix = messagePrefix;
    }

    protected LogWrapper getLogWrapper() {
        return logWrapper;
    }

    Path getPath() {
        return this.path;
    }

    T load() {
        // Stays null when the file is missing or cannot be read, so callers must handle a null
        // result.
        T result = null;
        if (Files.exists(path)) {
            try {
                result = XmlTools.deserialize(clazz, path.toFile());
                logWrapper.writeDebug("%sLoad %s {%s}", messagePrefix, path.toAbsolutePath().toString(), result);
            } catch (IOException ex) {
                logWrapper.writeDebug("%sError load %s", messagePrefix, path.toAbsolutePath().toString());
                logWrapper.writeError(ex);
            }
        }
        return result;
    }


    void save(T object) {
        // A null object is ignored and leaves any existing file untouched.
        if (object != null) {
            try{
                // Creates missing parent directories, so the first save into a new folder
                // succeeds.
                if (!Files.exists(this.path.getParent())) {
                    Files.createDirectories(this.path.getParent());
                }
                XmlTools.serialize(object, this.path.toFile());
                logWrapper.writeDebug("%sSave %s {%s}", messagePrefix, this.path.toAbsolutePath().toString(), object);
            }
            catch (IOException ex) {
                logWrapper.writeDebug("%sError save %s", messagePrefix, this.path.toAbsolutePath().toString());
                logWrapper.writeError(ex);
            }
        }
    }

    void delete() throws IOException {
        // Deleting a file that does not exist does nothing.
        if (Files.exists(path)) {
            Files.delete(path);
            logWrapper.writeDebug("%sDelete %s", messagePrefix, path.toAbsolutePath().toString());
        }
    }
}
