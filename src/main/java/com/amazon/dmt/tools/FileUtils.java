package com.amazon.dmt.tools;

import com.amazon.sct.util.OSType;
import com.amazon.dmt.logs.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The FileUtils util to manipulation with different files and folders in file system
 *
 */
public final class FileUtils {

    /**
     * The FILE_SYSTEMS_SEPARATOR to get current system separator
     */
    public static final String FILE_SYSTEMS_SEPARATOR = FileSystems.getDefault().getSeparator();

    private FileUtils(){
        //Prevent instantiating
    }

    /**
     * To make archive from files and save it into the folder
     *
     * @param rootFolder - to pack files in
     * @param zipFileNamePar - name of archive
     * @param prefix - prefix for files name
     * @param files for zipping
     *
     * @return path to created archive
     *
     * @throws IOException - if can't manipulate with files
     */
    public static Path createZipFile(final Path rootFolder, final String zipFileNamePar, String prefix, final List<Path> files) throws IOException {
        final String zipFileName;
        // The suffix check ignores case. "a.ZIP" is kept as it is, and "a" becomes "a.zip".
        if (!zipFileNamePar.toLowerCase().endsWith(".zip")){
            zipFileName = String.join("", zipFileNamePar, ".zip");
        } else {
            zipFileName = zipFileNamePar;
        }
        final Path result = rootFolder.resolve(Paths.get(zipFileName));
        // An existing archive with the same name is truncated and overwritten.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(result))){
            for (Path file : files){
                try (FileInputStream fileInputStream = new FileInputStream(file.toAbsolutePath().toString())) {
                    // With prefix "p" and file "x.txt" the entry name is "p_x.txt", and with a
                    // null prefix it is "x.txt". Only file names are used, so two files with the
                    // same name in different folders make ZipOutputStream throw a ZipException for
                    // the duplicate entry.
                    final String zipEntryName = String.join("", (prefix != null ? prefix : ""), (prefix != null ? "_" : ""), file.getFileName().toString());
                    zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
                    copyInputStreamToOutputStream(fileInputStream, zipOutputStream);
                    zipOutputStream.closeEntry();
                }
            }
        }
        return result;
    }

    /**
     * Delete files and folders pointed by rootPath.<br/>
     * Don't delete files specified in the excludeFiles list even if before they pointed.
     * @param rootPath the path from which should be removed files nad folders
     * @param excludeFiles the path for files which should be saved even if before they pointed
     * @return list of removed files and folders
     * @throws IOException if can't manipulate with folder
     */
    public static List<Path> deleteFilesFromFolders(final Path rootPath, final List<String> excludeFiles) throws IOException {
        // If rootPath does not exist, the result is an empty list.
        final List<Path> result = new LinkedList<>();
        if (Files.exists(rootPath)){
            Files.walkFileTree(rootPath, new SimpleFileVisitor<>(){

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (Objects.nonNull(excludeFiles)){
                        final String fileName = file.toAbsolutePath().toString();
                        // Exclusions match the full absolute path string exactly, so entries must
                        // be given in that form.
                        if (excludeFiles.contains(fileName)){
                            return FileVisitResult.CONTINUE;
                        }

                    }
                    // Deletion happens while walking. If it fails part-way, earlier deletions stay
                    // and the IOException propagates.
                    Files.delete(file);
                    result.add(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // With exclusions, any remaining entry keeps the directory. rootPath itself is
                    // removed once it ends up empty.
                    if (Objects.nonNull(excludeFiles)) {
                        // Keep directories that still contain excluded files
                        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir) ) {
                            for (Path path : directoryStream) {
                                return FileVisitResult.CONTINUE;
                            }
                        } catch (IOException ex) {
                            throw ex;
                        }
                    }
                    Files.delete(dir);
                    result.add(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return result;
    }

    /**
     * Delete all files pointed by rootPath.<br/>
     * Don't delete files specified in the excludeFiles list even if before they exits before.<br/>
     * Nested folders will be skipped.
     * @param rootPath the path from which should be removed files
     * @param excludeFiles the path for files which should be saved even if before they pointed
     * @return list of removed files
     * @throws IOException if can't manipulate with folder
     */
    public static List<Path> deleteFilesFromFolder(final Path rootPath, final List<String> excludeFiles) throws IOException {
        // This stays null when rootPath is missing or no file qualifies, so callers must handle
        // null as well as a list.
        List<Path> result = null;
        if (Files.exists(rootPath)){
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(rootPath) ) {
                for (Path path : directoryStream) {
                    if (Files.isRegularFile(path)) {
                        if (Objects.nonNull(excludeFiles)) {
                            // Unlike deleteFilesFromFolders, exclusions here match the bare file
                            // name.
                            final String fileName = path.getFileName().toString();
                            if (excludeFiles.contains(fileName)) {
                                continue;
                            }
                        }
                        if (result == null) {
                            result = new LinkedList<>();
                        }
                        result.add(path);
                    }
                }
            }
            // Deleting happens after the directory stream is closed, not while it is being
            // iterated.
            if (result != null && !result.isEmpty()){
                for (Path file: result){
                    Files.delete(file);
                }
            }
        }
        return result;
    }

    /**
     * To delete folders
     *
     * @param pathPar to delete from
     * @param folderDepth to get already exists folder
     * @throws IOException if can't delete folder
     */
    public static void deleteFolders(final Path pathPar, final int folderDepth) throws IOException {
        Path path = pathPar;
        // This starts at the parent of pathPar and walks up folderDepth levels. It deletes each
        // empty directory and stops at the first non-empty one. For /a/b/c/f with depth 2 it
        // checks /a/b/c, then /a/b. folderDepth must not exceed the number of ancestors.
        for (int i = folderDepth; i>0; i--){
            path = path.getParent();
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
                if (directoryStream.iterator().hasNext()){
                    break;
                }
                Files.delete(path);
            }
        }
    }

    /**
     * It deleting folder recursively
     *
     * @param dir to delete it
     */
    public static void deleteFolder(File dir){
        // Children go first, because a directory must be empty before it can be deleted.
        if (dir.isDirectory()){
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++){
                deleteFolder(new File(dir, children[i]));
            }
        }
        dir.delete();
    }

    /**
     * To get user home directory
     *
     * @return user home dir
     */
    public static String getUserHome(){
        final OSType osType = OSType.getOS_Type();
        if (osType.equals(OSType.Linux)){
            try{
                // Under sudo, SUDO_USER names the invoking user, so that user's home is used
                // instead of root's. Outside sudo the output is empty and user.home applies. This
                // expects homes to live under /home.
                final String userHome = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo $SUDO_USER"}).getInputStream(), Charset.defaultCharset())).readLine();
                if (userHome.isEmpty()){
                    return System.getProperty("user.home");
                } else {
                    return "/home/" + userHome;
                }
            } catch (IOException ex){
                Log.writeError(ex);
                return System.getProperty("user.home");
            }
        }
        return System.getProperty("user.home");
    }

    /**
     * To copy data to file from input stream
     *
     * @param inputStream to read data from
     * @param file to write data
     *
     * @return count of bytes copied
     *
     * @throws IOException if can't copy data
     */
    public static long copyInputStreamToFile(final InputStream inputStream, final Path file) throws IOException {
        // An existing target file is replaced.
        return Files.copy(inputStream, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * To copy data to output stream from input stream
     *
     * @param inputStream to read data from
     * @param outputStream to write data
     *
     * @return count of bytes copied
     *
     * @throws IOException if can't copy data
     */
    public static long copyInputStreamToOutputStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        long result = 0;
        // Neither stream is closed here. The caller owns both.
        byte[] buffer = new byte[1024];
        int count;
        while ((count =inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
            result += count;
        }
        return result;
    }

    /**
     * To copy data from a reader into the file
     *
     * @param reader to read data from
     * @param file to write data
     * @return count of characters copied
     *
     * @throws IOException if can't copy data
     */
    public static long copyReaderToFile(final Reader reader, final Path file) throws IOException {
        long result;
        // The output is always written as UTF-8, whatever the reader's source encoding. An
        // existing file is truncated.
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            result = copyReaderToWriter(reader, bufferedWriter);
        }
        return result;
    }

    /**
     * To copy data to writer from reader
     *
     * @param reader to read data from
     * @param writer to writer data
     *
     * @return count of characters copied
     *
     * @throws IOException if can't copy data
     */
    public static long copyReaderToWriter(final Reader reader, final Writer writer) throws IOException {
        long result = 0;
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, count);
            result += count;
        }
        return result;
    }

    /**
     * To get Path based on Windows path string
     *
     * @param winPath to translate to current OS string PATH
     * @return converted path
     */
    public static String getPath(final String winPath){
        final OSType osType = OSType.getOS_Type();
        // Only Linux is translated. Every other OS type gets the string back unchanged.
        if (osType.equals(OSType.Linux)){
            return getPath(winPath, "/");
        }
        return winPath;
    }

    private static String getPath(final String winPath, final String root){
        // This splits on single backslashes and drops the first part, so "C:\data\x.txt" becomes
        // "/data/x.txt".
        final String[] winParts = winPath.split("\\\\");
        final String[] parts = new String[winParts.length-1];
        System.arraycopy(winParts, 1, parts, 0, parts.length);
        return Paths.get(root, parts).toString();
    }

    /**
     * To check file in path is exists
     * @param pathToFile the path to file want to check
     * @return true if file is exist other wise false
     */
    public static boolean isSpecifiedFileExists(final String pathToFile){
        boolean rez = false;
        try {
            final Path path = Paths.get(pathToFile);
            rez = Files.exists(path);
            // The parent listing is scanned as well. It can contain an entry for which exists
            // returns false, such as a link whose target is missing. Any exception, including an
            // invalid path string, yields false.
            if (!rez){
                Path parent = path.getParent();
                if (parent != null && Files.exists(parent)){
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent)) {
                        for (Path entry : ds) {
                            if (entry.equals(path)){
                                rez = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            rez = false;
        }
        return rez;
    }

    /**
     * To check is possible to read specified file
     * @param pathToFile path to file
     * @return true if specified file is readable for current user
     */
    public static boolean checkFilePermission(final String pathToFile) {
        boolean rez = false;
        try {
            final Path path = Paths.get(pathToFile);
            // An invalid path string gives false instead of throwing InvalidPathException.
            rez = Files.isReadable(path);
        } catch (Exception e){
            rez = false;
        }
        return rez;
    }

    /**
     * To check if file is a regular file
     * @param pathToFile path to file
     * @return true if specified file is a regular file
     */
    public static boolean isRegularFile(String pathToFile) {
        boolean rez = false;
        try {
            final Path path = Paths.get(pathToFile);
            rez = Files.isRegularFile(path);
        } catch (Exception e){
            rez = false;
        }
        return rez;
    }

    /**
     * Prepend directory to java.library.path system property
     * @param directory to be prepended to java.library.path
     */
    static void appendToJavaLibraryPath(String directory) {
        if (Objects.isNull(directory) || directory.isEmpty()) {
            return;
        }

        String javaLibraryPath = System.getProperty("java.library.path");
        // The directory is matched only when followed by ';', the Windows path list separator.
        String directoryPath = String.join("", directory, ";");

        // If java.library.path already contains directory - don't add it again
        if (javaLibraryPath.contains(directoryPath)) {
            return;
        }

        // Prepend directory to java.library.path
        System.setProperty("java.library.path", String.join("", directoryPath, javaLibraryPath));
        try {
            // ClassLoader caches the library paths on first use, and clearing sys_paths makes it
            // read the property again. Runtimes that hide or lack the field read the path only at
            // start, so there the directory takes effect only when given by -Djava.library.path.
            Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");
            sysPaths.setAccessible(true);
            sysPaths.set(null, null); // Set to null make sys_path field
                                      // reinitialized with new value from java.library.path
        } catch(NoSuchFieldException ex) {
            // nothing to reset on this runtime
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
