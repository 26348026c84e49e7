/*
 * Provides reflection and resource helpers. They locate the folder of a class's code source, add
 * jars to a URLClassLoader, and create or load classes by name. They also read or update
 * java.util.Properties from classpath resources, jar manifests or plain files. Overloads without a
 * loader use the system class loader cast to URLClassLoader.
 */
package com.amazon.dmt.tools;

import com.amazon.dmt.logs.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.jar.Manifest;

public final class LoaderTools {

    private LoaderTools() { }

    /**
     * Returns the folder holding the class's code source, such as the directory of its jar; if the
     * URL cannot become a URI, the error is logged and its raw path is used instead.
     */
    public static Path getPathJar(final Class<?> clazz) {
        URL url = clazz.getProtectionDomain().getCodeSource().getLocation();

        try {
            return Paths.get(url.toURI()).getParent();
        } catch (URISyntaxException ex) {
            Log.writeError(ex);
            return Paths.get(new File(url.getPath()).getAbsolutePath()).getParent();
        }
    }

    public static void loadJars(final String... jarFiles) throws Exception {
        loadJars((URLClassLoader) ClassLoader.getSystemClassLoader(), jarFiles);
    }

    /**
     * addURL is protected on URLClassLoader, so it is fetched reflectively and made accessible;
     * each path is trimmed, turned into a file URI and appended after the loader's existing URLs.
     */
    @SuppressWarnings("unchecked")
    public static void loadJars(final URLClassLoader urlClassLoader, final String... jarFiles) throws Exception {
        Class<?>[] parameters = new Class[] { URL.class };
        Class<?> sysClass = URLClassLoader.class;
        Method method = sysClass.getDeclaredMethod("addURL", parameters);

        for (String jarFile : jarFiles) {
            Path path = Paths.get(jarFile.trim());
            URL url = path.toUri().toURL();

            method.setAccessible(true);
            method.invoke(urlClassLoader, new Object[] { url });
        }
    }

    public static <T> T newInstance(final String className) throws Exception {
        return newInstance((URLClassLoader)ClassLoader.getSystemClassLoader(), className);
    }

    /**
     * Class.newInstance runs the no-argument constructor, which must be accessible, and the class
     * must be reachable from urlClassLoader.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(final URLClassLoader urlClassLoader, final String className) throws Exception {
        Class<T> clazz = (Class<T>) urlClassLoader.loadClass(className);

        return clazz.newInstance();
    }

    public static <T> Class<T> forName(final String className) throws ClassNotFoundException {
        return forName((URLClassLoader)ClassLoader.getSystemClassLoader(), className);
    }

    /**
     * Passing true runs the class's static initializers as it is loaded.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> forName(final URLClassLoader urlClassLoader, final String className) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, urlClassLoader);
    }

    /**
     * Builds a URL of the form jar:file:<jarFile>!<manifestName>, so manifestName must begin with
     * '/', as in /META-INF/MANIFEST.MF.
     */
    public static Manifest getManifest(final String jarFile, final String manifestName) throws IOException {
        URL url = new URL(String.join("", "jar:file:", jarFile, "!", manifestName));

        try (InputStream inputStream = url.openStream()) {
            return new Manifest(inputStream);
        }
    }

    /**
     * A name without a leading '/' is resolved relative to clazz's package.
     */
    public static Properties loadProperties(final Class<?> clazz, final String propertiesName) throws IOException {
        try (InputStream inputStream = clazz.getResourceAsStream(propertiesName)) {
            Properties result = new Properties();

            result.load(inputStream);

            return result;
        }
    }

    public static Properties loadPropertiesFile(final String propertiesFileName) throws IOException {
        URL url = new URL(String.join("", "file:", propertiesFileName));

        try (InputStream inputStream = url.openStream()) {
            Properties result = new Properties();

            result.load(inputStream);

            return result;
        }
    }

    /**
     * A missing file, a read error and an absent key all give "", so callers cannot tell them
     * apart.
     */
    public static String getPropertyFromFile(final String fileName, final String propertyName) {
        try {
            Properties props = loadPropertiesFile(fileName);
            String value = props.getProperty(propertyName);
            return value == null ? "" : value;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Works as read-modify-write: existing keys are kept, and an unreadable or missing file starts
     * from empty. Missing parent folders are created, and the whole set is rewritten, so the old
     * file's comments and key order are lost.
     */
    public static void storePropertyToFile(final String fileName, final String propertyName, final String propertyValue) throws IOException {
        Properties props = null;
        OutputStream output = null;
        try {
            props = loadPropertiesFile(fileName);
        } catch (IOException e) {
            props = new Properties();
        }

        try {
            props.setProperty(propertyName, propertyValue);
            try {
                Path fileFolder = Paths.get(fileName).toAbsolutePath().getParent();
                if ((fileFolder != null) && !Files.exists(fileFolder)) {
                    Files.createDirectories(fileFolder);
                }
                output = new FileOutputStream(fileName);
                props.store(output, null);
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException io) {
            throw io;
        }
    }
}
