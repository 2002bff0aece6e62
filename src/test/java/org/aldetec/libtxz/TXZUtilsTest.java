package org.aldetec.libtxz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the rules of TXZUtils.scanDirectory.
 */
class TXZUtilsTest {

    /**
     * Temporary directory of each test.
     */
    @TempDir
    Path Root;

    /**
     * The paths of the scanned files relative to Root.
     *
     * @param Files Result of a scan.
     * @return Set of the relative paths, with '/' as separator.
     */
    private Set<String> names(File[] Files) {
        Set<String> Names = new HashSet<>();
        for (File Element : Files) {
            // Separators are turned into '/' so the expected names hold on Windows as well.
            Names.add(Root.relativize(Element.toPath()).toString().replace(File.separatorChar, '/'));
        }
        return Names;
    }

    @Test
    void scanFollowsRecursionAndLevels() throws IOException {
        Files.createDirectories(Root.resolve("s1/s2"));
        Files.createFile(Root.resolve("a.txt"));
        Files.createFile(Root.resolve("s1/b.txt"));
        Files.createFile(Root.resolve("s1/s2/c.txt"));
        String Directory = Root.toString();

        Set<String> Top = new HashSet<>(Arrays.asList("a.txt", "s1"));
        assertEquals(Top, names(TXZUtils.scanDirectory(Directory)));
        // Depth 0 with recursion gives the same top level as the plain scan.
        assertEquals(Top, names(TXZUtils.scanDirectory(Directory, true, 0)));
        // Depth 1 lists the contents of s1 but not those of s1/s2; directories are part of the
        // result.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "s1", "s1/b.txt", "s1/s2")),
                names(TXZUtils.scanDirectory(Directory, true, 1)));
        // A negative depth has no limit.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "s1", "s1/b.txt", "s1/s2", "s1/s2/c.txt")),
                names(TXZUtils.scanDirectory(Directory, true, -1)));
    }

    @Test
    void scanRejectsAMissingPathAFileAndAnUnreadableDirectory() throws IOException {
        assertThrows(FileNotFoundException.class,
                () -> TXZUtils.scanDirectory(Root.resolve("missing").toString()));
        Path PlainFile = Files.createFile(Root.resolve("a.txt"));
        // Comparing the class requires exactly IOException for a plain file, not the
        // FileNotFoundException subclass used for a missing path.
        assertEquals(IOException.class,
                assertThrows(IOException.class, () -> TXZUtils.scanDirectory(PlainFile.toString())).getClass());

        // A directory that cannot be listed; root reads it all the same, so the case is skipped for root.
        File Locked = Files.createDirectory(Root.resolve("locked")).toFile();
        // The test is also skipped where permissions cannot be removed.
        assumeTrue(Locked.setReadable(false) && !Locked.canRead());
        assertThrows(IOException.class, () -> TXZUtils.scanDirectory(Locked.getPath()));
    }
}
