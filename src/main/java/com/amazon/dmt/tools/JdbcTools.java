/*
 * Validates and loads a JDBC driver from user-supplied jar paths, checks its version against a
 * minimum, and only then adds the jars to the shared overlay class path. loadDriver drives the
 * flow. makeJarFilePath expands the ';'-separated input, and jarFilesValidation checks each
 * resulting file. Teradata input must also pass the driver-plus-config check. createIsolatedLoader
 * lets candidate driver classes be probed without touching the shared loader, and
 * extendSystemLoader runs last, after the version is accepted. setTimeZone is an independent
 * helper, and newInstance is the helper used to probe class names.
 */
package com.amazon.dmt.tools;

import com.amazon.dmt.enums.Vendor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Driver;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public final class JdbcTools {
    private JdbcTools() { }

    /**
     * Loads driver jar files to common classpath
     *
     * @param jarFiles paths to jar/zip files or directories with JARs - separated by ";"
     * @throws Exception if the driver is incorrect or its version isn't supported
     */
    public static String loadDriver(Vendor vendor, String classNames, String minimumVersion, String jarFiles) throws Exception {
        // Directories are replaced by the jars inside them and other entries are dropped, so
        // jarFilePath may differ from jarFiles or be empty.
        String jarFilePath = makeJarFilePath(vendor, jarFiles);
        boolean hasJarFiles = Objects.nonNull(jarFilePath) && jarFilePath.length() > 0;

        if (hasJarFiles) {
            jarFilesValidation(jarFilePath);

            // Teradata needs the driver jar plus a TdgssUserConfigFile.xml, either as a loose file
            // or inside a second jar, so a single driver jar is rejected here.
            if (vendor == Vendor.TERADATA) {
                if (!isCorrectTwoTeradataFiles(classNames, jarFilePath)) {
                    throw new Exception("Incorrect driver");
                }
            }
        }
            
        
        // The probe loader is separate from the shared one, so a rejected driver leaves nothing on
        // the shared class path; with no jars it is the system class loader.
        ClassLoader classLoader = createIsolatedLoader(jarFilePath);

        // Any failure to load, construct or cast a class name becomes null, so the next name can
        // be tried instead of aborting.
        Function<String, Driver> function = cName -> {
            try {
                return (Driver) newInstance(classLoader, cName);
            }
            catch (Exception ex) {
                return null;
            }
        };

        // classNames is ';'-separated and the first name that yields a Driver wins; for example
        // "a.Bad;b.Good" gives b.Good's instance when a.Bad fails.
        Driver driver = Stream.of(classNames.split(";")).map(function).filter(d -> d != null).findFirst().orElse(null);

        if (driver == null) {
            throw new Exception("Incorrect driver: driver class name not found");
        }

        ProductVersion currentVersion = null;

        // For Redshift the version comes from the package's Implementation-Version text from index
        // 13 on; a missing package or version throws NullPointerException, which leaves
        // currentVersion null.
        if (vendor == Vendor.REDSHIFT) {
            try {
                currentVersion = new ProductVersion(driver.getClass().getPackage().getImplementationVersion().substring(13));
            }
            catch (NullPointerException ex) {
                currentVersion = null;
            }
        }

        if (currentVersion == null) {
            try {
                // Fallback: read the version from the name of the first raw jarFiles entry
                // starting with redshiftjdbc; a null jarFiles ends in the catch below with no
                // version.
                String mainDriverFile = Arrays.stream(jarFiles.split(";"))
                        .map(file -> Paths.get(file).getFileName().toString())
                        .filter(file -> file.toLowerCase().startsWith("redshiftjdbc"))
                        .findFirst()
                        .orElse(null);

                if (mainDriverFile != null) {
                    ProductVersion unknownVersion = new ProductVersion("0.0.0.0");
                    int dotIndex = mainDriverFile.lastIndexOf(".");
                    int dashIndex = mainDriverFile.lastIndexOf("-");
    
                    currentVersion = new ProductVersion(mainDriverFile.substring(dashIndex + 1, dotIndex));
                    
                    // An all-zero parse means the name held no version, so the driver's own
                    // numbers are used instead.
                    if (unknownVersion.equals(currentVersion)) {
                        currentVersion = null;
                    }
                }
            } catch (NullPointerException ex) {
                currentVersion = null;
            }
        }

        if (currentVersion == null) {
            // Last resort is the driver's major and minor numbers, so 4 and 2 give 4.2.0.0.
            currentVersion = new ProductVersion(String.join(".", Integer.toString(driver.getMajorVersion()), Integer.toString(driver.getMinorVersion())));
        }

        // The jars join the shared overlay only once the version passes; the comparison is numeric
        // per component.
        if (currentVersion.compareTo(new ProductVersion(minimumVersion)) >= 0) {
            extendSystemLoader(jarFilePath);
        }
        else {
            // Redshift gets its own message because this branch throws; every other vendor falls
            // through to the generic message.
            if (vendor == Vendor.REDSHIFT) {
                throw new Exception(
                        "You are trying to specify an older version of the AWS Redshift JDBC driver " 
                        + currentVersion + ". Please download the latest driver version from " 
                        + "https://docs.aws.amazon.com/redshift/latest/mgmt/configure-jdbc-connection.html#download-jdbc-driver "
                        + "to continue."
                );
            } 
            throw new Exception("Incorrect driver: the driver version isn't supported (minSupportedVersion=" + minimumVersion + "; driverVersion=" + currentVersion + ")");
        }

        return String.join("", vendor.getShortName(), (vendor == Vendor.REDSHIFT) ? " JDBC " : " v", currentVersion.toString());
    }

    /**
     * Null or empty input is returned unchanged. Entries ending in .jar or .zip are kept as
     * written without an existence check, and existing directories are kept for expansion. An
     * existing readable sqljdbc_auth.dll adds its folder to the native library path and is then
     * dropped, as is every other entry.
     */
    private static String makeJarFilePath(Vendor vendor, String jarFiles) {
        if (Objects.nonNull(jarFiles) && !jarFiles.isEmpty()) {
            return Stream.of(jarFiles.split(";")).map(string -> {
                String lowerCase = string.toLowerCase();
                if (lowerCase.endsWith(".jar") || lowerCase.endsWith(".zip")) {
                    return string;
                }

                Path path = Paths.get(string);

                if (Files.exists(path)) {
                    if (Files.isDirectory(path)) {
                        return string;
                    }

                    if (Files.isRegularFile(path) && Files.isReadable(path)) {
                        if (lowerCase.endsWith("sqljdbc_auth.dll")) {
                            FileUtils.appendToJavaLibraryPath(path.getParent().toAbsolutePath().toString());
                        }
                    }
                }

                return null;
            }).filter(Objects::nonNull)
            .flatMap(string -> {
                Path path = Paths.get(string);

                if (Files.isDirectory(path)) {
                    try {
                        return Files.walk(path)
                            .filter(candidate -> Files.isRegularFile(candidate))
                            .filter(Files::isReadable)
                            .filter(file -> {
                                String fileName = file.getFileName().toString().toLowerCase();

                                if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) {
                                    return false;
                                }

                                return true;
                            })
                            .map(file -> file.toAbsolutePath().toString());
                    } catch (IOException ex) {
                        return Stream.empty();
                    }
                }

                return Stream.of(string);
            })
            .filter(Objects::nonNull)
            .collect(Collectors.joining(";"));
        }

        return jarFiles;
    }


    /**
     * Every entry must pass all three FileUtils checks; the first failing entry aborts the load
     * with its path in the message.
     */
    private static void jarFilesValidation(String jarFiles) throws Exception {
        for (String driver : jarFiles.split(";")) {
            if (!FileUtils.isSpecifiedFileExists(driver) || !FileUtils.checkFilePermission(driver) || !FileUtils.isRegularFile(driver)) {
                throw new Exception(String.format("\nDriver file is not defined: %s ", driver));
            }
        }
    }

    // First file - driver, second file - config file (.jar or .xml)
    
    private static boolean isCorrectTwoTeradataFiles(String className, String jarFiles) throws Exception {

        // The driver jar is the first entry whose own isolated loader can construct className,
        // with the whole className string used as one name; the config check then needs a
        // different entry.
        String driverPath = Stream.of(jarFiles.split(";"))
            .map(jarFile -> {
                try {
                    newInstance(createIsolatedLoader(jarFile), className);
                    return jarFile;
                } catch (Exception ex) {
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);

            return !Objects.isNull(driverPath) && getConfigFilePath(jarFiles, driverPath) != null;
    }

    /**
     * The config candidate is the first entry not equal to driverPath. A name ending in xml is
     * checked as a loose config file and one ending in jar as a jar holding it; anything else
     * gives null.
     */
    private static String getConfigFilePath(String jarFiles, String driverPath) throws Exception {

        String configPath = null;

        for (String item :  jarFiles.split(";")) {
            if (!item.equals(driverPath)) {
                configPath = item;
                break;
            }
        }
        if (configPath != null) {

            if (configPath.endsWith("xml")) {
                return isCorrectConfigTerradataXml(configPath, driverPath);
            } else if (configPath.endsWith("jar")) {
                return isCorrectConfigTerradataJar(configPath, jarFiles);
            }
        }

        return null;
    }

    private static String isCorrectConfigTerradataXml(String configPath, String driverPath)  throws Exception {
        // The file name must end with TdgssUserConfigFile.xml, which is 23 characters, and its
        // root element must be TdgssConfigFile.
        if (configPath.substring(configPath.length() - 23).equals("TdgssUserConfigFile.xml")) {
            File xmlFile = new File(configPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Block external entities and DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            try {
                 doc = documentBuilder.parse(xmlFile);
            }
            catch (SAXParseException ex) {
                // A malformed XML file aborts the whole load with an exception rather than
                // returning null.
                throw new Exception();
            }
            String nn = doc.getDocumentElement().getNodeName();
            if (nn.equals("TdgssConfigFile")) {
                // Cutting 24 characters drops the file name and its separator, leaving driverPath
                // plus the config folder.
                return driverPath +";"+ configPath.substring(0, configPath.length() - 24);
            }
        }
        
        return null;
    }

    /**
     * Looks for TdgssUserConfigFile.xml at the root of the jar and requires a TdgssConfigFile root
     * element; on success the whole jar list is returned, while a missing file, a missing entry or
     * unparseable XML gives null.
     */
    private static String isCorrectConfigTerradataJar(String configPath, String jarFilePath) throws Exception {
        JarFile file;
        
        try {
            file = new JarFile(new File(configPath));
        }
        catch (FileNotFoundException ex) {
            return null;
        }

        JarEntry entry = file.getJarEntry("TdgssUserConfigFile.xml");

        if (entry == null) {
            return null;
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Block external entities and DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
        Document doc;

        try {
            InputStream inputStream = file.getInputStream(entry);

            if (inputStream == null) {
                return null;
            }

            doc = documentBuilder.parse(new InputSource(inputStream));

            inputStream.close();

            String nn = doc.getDocumentElement().getNodeName();

            if (!nn.equals("TdgssConfigFile")) {
                return null;
            }

            return jarFilePath;
            
        }
        catch (SAXParseException ex) {
            return null;
        }
    }

    /**
     * Each path becomes a file: URL handed to ClassLoaderInitializer's overlay in list order.
     */
    private static void extendSystemLoader(String jarFiles) throws Exception {
        if (Objects.nonNull(jarFiles) && !jarFiles.isEmpty()) {
            for (String item : jarFiles.split(";")) {
                ClassLoaderInitializer.addOverlayUrl(new URL("file:" + item));
            }
        }
    }

    /**
     * Replaces the JVM default with the first available zone ID whose raw offset equals the
     * current zone's standard offset, since ZONE_OFFSET excludes daylight saving. For a one-hour
     * offset the result is whichever ID with raw offset 3600000 comes first in getAvailableIDs,
     * and that may not be the zone that was default before.
     */
    public static void setTimeZone() {
        long currentOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        String[] zoneIds = TimeZone.getAvailableIDs();
        String zoneName = null;

        for (String id : zoneIds) {
            if (TimeZone.getTimeZone(id).getRawOffset() == currentOffset) {
                zoneName = id;
                break;
            }
        }

        TimeZone.setDefault(TimeZone.getTimeZone(zoneName));
    }

    /**
     * The class needs a public no-argument constructor, otherwise getConstructor throws
     * NoSuchMethodException; loadDriver's probes treat that as a non-match.
     */
    public static <T> T newInstance(ClassLoader classLoader, String className) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) classLoader.loadClass(className);
        Constructor<T> constructor = clazz.getConstructor();

        return constructor.newInstance();
    }

    /**
     * Each ';'-separated path becomes a file: URL in a new URLClassLoader with default parent
     * delegation, so classes already on the parent are found first.
     */
    private static ClassLoader createIsolatedLoader(String jarFiles) throws MalformedURLException {
        if (Objects.nonNull(jarFiles) && !jarFiles.isEmpty()) {
            String[] paths = jarFiles.split(";");
            URL[] urls = new URL[paths.length];

            for (int index = 0; index < paths.length; index++) {
                urls[index] = new URL("file:" + paths[index]);
            }

            return URLClassLoader.newInstance(urls);
        }

        return ClassLoader.getSystemClassLoader();
    }
}
