package org.aldetec.libtxz;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utilities used for aiding compression, decompression and checksum computation.
 */
public class TXZUtils {

    /**
     * Prevent instantiation.
     */
    private TXZUtils() {
    }

    /**
     * Defines if an element exists on a specified path.
     *
     * @param ElementPath String that defines the path to check.
     * @return True if the path exists, false otherwise.
     */
    public static boolean exists(String ElementPath) {
        return new File(ElementPath).exists();
    }

    /**
     * Utility method that defines if a file in the path is actually a file.
     *
     * @param ElementPath String that defines the path to check.
     * @return True if the path exists and it points to a file, false otherwise.
     */
    public static boolean isFile(String ElementPath) {
        return new File(ElementPath).isFile();
    }

    /**
     * Utility method that defines if a directory in the path is actually a directory.
     *
     * @param ElementPath String that defines the path to check.
     * @return True if the path exists and it points to a directory, false otherwise.
     */
    public static boolean isDirectory(String ElementPath) {
        return new File(ElementPath).isDirectory();
    }

    /**
     * Scans a directory for all of it's contents.
     *
     * @param DirectoryToScan String with the path of the directory whose the
     *                        contents are being scanned.
     * @param RecursiveScan   Boolean that defines if the scan is recursive.
     * @param Levels          Number of recursive levels of scan, -1 for no limit.
     * @return An array of Files found on the Directory.
     * @throws FileNotFoundException If the specified path doesn't exists.
     * @throws IOException If the specified path is not a directory, or it cannot be listed.
     */
    public static File[] scanDirectory(String DirectoryToScan, boolean RecursiveScan, int Levels) throws FileNotFoundException, IOException {
        // Excecutes if the specified directory is found on the file system.
        if (exists(DirectoryToScan)) {

            // Executes if the specified path is actually a directory.
            if (isDirectory(DirectoryToScan)) {

                // The array that holds every element of the directory.
                ArrayList<File> DirectoryTree = new ArrayList<>();

                // Lists the directory and iterates over every element.
                File Directory = new File(DirectoryToScan);
                // list returns null when the directory cannot be read, even though the checks
                // above passed, so that case is turned into an IOException.
                String[] Elements = Directory.list();
                if (Elements == null) {
                    throw new IOException("Cannot read directory: " + DirectoryToScan);
                }
                // Each directory is added before its own contents (pre-order), which lets create
                // write a directory entry before the files inside it.
                for (String Element : Elements) {

                    // Declare an object for the specified element.
                    File ElementObject = new File(Directory.getAbsolutePath()
                            + File.separator + Element);
                    // Add the element to the list.
                    DirectoryTree.add(ElementObject);

                    // If the recursive scan is enabled and the object is another
                    // directory, then scan the directory.
                    if (ElementObject.isDirectory() && RecursiveScan
                            && (Levels > 0 || Levels == -1)) {
                        // Levels counts the remaining recursion depth: -1 is passed on unchanged,
                        // otherwise it goes down by one. With Levels 1, the contents of direct
                        // subdirectories are listed, but nothing deeper; with 0, only this
                        // directory is listed. Any other negative value stops recursion.
                        File[] SubListing = scanDirectory(Directory.getAbsolutePath()
                                + File.separator + Element, true, (Levels == -1) ? Levels : Levels - 1);
                        DirectoryTree.addAll(Arrays.asList(SubListing));
                    }
                }

                // Initialize the Final tree and copy all of the contents of
                // the list.
                File[] FinalTree = new File[DirectoryTree.size()];
                for (int I = 0; I < DirectoryTree.size(); I++) {
                    FinalTree[I] = DirectoryTree.get(I);
                }

                return FinalTree;
            } else {
                // The existence check comes first so that a missing path gives
                // FileNotFoundException and an existing non-directory gives a plain IOException.
                throw new IOException("There is not a directory in the supplied path!");
            }
        } else {
            throw new FileNotFoundException("The given path doesn't exists!");
        }
    }

    /**
     * Scans a directory for all of it's contents.
     *
     * @param DirectoryToScan String with the path of the directory whose the
     *                        contents are being scanned.
     * @return An array of Files found on the Directory.
     * @throws FileNotFoundException If the specified path doesn't exists.
     * @throws IOException If the specified path is not a directory.
     */
    public static File[] scanDirectory(String DirectoryToScan) throws FileNotFoundException, IOException {
        // With RecursiveScan false the -1 level is never used, so only the top level is listed.
        return scanDirectory(DirectoryToScan, false, -1);
    }
}
