package org.aldetec.txz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.aldetec.libtxz.TXZOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kamranzafar.jtar.TarEntry;

/**
 * Tests of the jobs of the program, each run through main in a child JVM,
 * because main ends in System.exit.
 */
class ProgramCLITest {

    /**
     * Temporary directory of each test.
     */
    @TempDir
    Path Temp;

    /**
     * Working directory of the program, holding the directory 'd' and the file 'f.txt'.
     */
    private File Work;

    /**
     * Files that receive the standard output and error of the last run.
     */
    private File Out, Err;

    /**
     * Class path of the child JVM.
     */
    private String ClassPath = System.getProperty("java.class.path");

    /**
     * Creates d/a.txt, d/sub/b.txt and f.txt in the working directory.
     *
     * @throws IOException If the files cannot be written.
     */
    @BeforeEach
    void createFiles() throws IOException {
        Work = Temp.resolve("work").toFile();
        Out = Temp.resolve("out.txt").toFile();
        Err = Temp.resolve("err.txt").toFile();
        Files.createDirectories(Work.toPath().resolve("d/sub"));
        write("d/a.txt", "hello\n");
        write("d/sub/b.txt", "world\n");
        write("f.txt", "top\n");
    }

    /**
     * Writes a text file in the working directory.
     *
     * @param Name Path relative to the working directory.
     * @param Text Contents of the file.
     * @throws IOException If the file cannot be written.
     */
    private void write(String Name, String Text) throws IOException {
        Files.write(Work.toPath().resolve(Name), Text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a text file.
     *
     * @param Input File to read.
     * @return Contents of the file.
     * @throws IOException If the file cannot be read.
     */
    private static String read(File Input) throws IOException {
        return new String(Files.readAllBytes(Input.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the program in a child JVM in the working directory.
     *
     * @param Input     File used as standard input (Null for none).
     * @param Arguments Command line arguments.
     * @return Exit code of the program.
     * @throws Exception If the child JVM cannot be run.
     */
    private int run(File Input, String... Arguments) throws Exception {
        List<String> Command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", ClassPath, ProgramCLI.class.getName()));
        Command.addAll(Arrays.asList(Arguments));
        // Relative paths of the arguments resolve against Work, and each run truncates Out and
        // Err.
        ProcessBuilder Builder = new ProcessBuilder(Command).directory(Work).redirectOutput(Out).redirectError(Err);
        if (Input != null) {
            Builder.redirectInput(Input);
        }
        Process Child = Builder.start();
        // Closing the pipe gives end of input at once to a job that reads standard input when no
        // file is given.
        Child.getOutputStream().close();
        return Child.waitFor();
    }

    /**
     * Creates the archive 'a.txz' from d and f.txt.
     *
     * @throws Exception If the child JVM cannot be run.
     */
    private void createArchive() throws Exception {
        // The child's standard error is attached to explain a failed run.
        assertEquals(0, run(null, "-c", "d", "f.txt", "-f", "a"), "stderr: " + read(Err));
    }

    /**
     * The names of the archive's entries, in any order.
     *
     * @param Listing Output of the list job.
     * @return Set of the lines.
     */
    private static HashSet<String> lines(String Listing) {
        return new HashSet<>(Arrays.asList(Listing.split("\n")));
    }

    @Test
    void createAppendsTxzAndListsTheRelativeNames() throws Exception {
        createArchive();
        assertTrue(new File(Work, "a.txz").isFile());
        // The name given with -f gets '.txz' added, and no file under the bare name is made.
        assertFalse(new File(Work, "a").exists());

        assertEquals(0, run(null, "-t", "-f", "a.txz"));
        // Sets are compared because the entry order is not fixed; directory entries end with '/'.
        assertEquals(lines("d/\nd/sub/\nd/sub/b.txt\nd/a.txt\nf.txt"), lines(read(Out)));
    }

    @Test
    void verboseListShowsTypeAndSize() throws Exception {
        createArchive();
        assertEquals(0, run(null, "-t", "-v", "-f", "a.txz"));
        String Listing = read(Out);
        // Sizes are right-aligned in ten characters padded with '-'; 'hello\n' is 6 bytes, and a
        // directory is 0.
        assertTrue(Listing.contains("[D] [---------0] d/sub/\n"), Listing);
        assertTrue(Listing.contains("[F] [---------6] d/a.txt\n"), Listing);
    }

    @Test
    void extractCreatesTheOutputAndWritesTheContents() throws Exception {
        createArchive();
        assertEquals(0, run(null, "-x", "-f", "a.txz", "-o", "out/x"));
        File Output = new File(Work, "out/x");
        assertTrue(new File(Output, "d/sub").isDirectory());
        assertEquals("hello\n", read(new File(Output, "d/a.txt")));
        assertEquals("world\n", read(new File(Output, "d/sub/b.txt")));
        assertEquals("top\n", read(new File(Output, "f.txt")));

        // An entry that climbs out of the output directory is refused.
        Path Evil = Temp.resolve("evil.txz");
        try (TXZOutputStream OutTXZ = new TXZOutputStream(Files.newOutputStream(Evil), 0)) {
            // The entry name climbs above the output directory.
            OutTXZ.putNextEntry(new TarEntry(new File(Work, "f.txt"), "../../escaped.txt"));
            OutTXZ.write("top\n".getBytes(StandardCharsets.UTF_8));
        }
        // Without -f the archive is read from standard input; a refused entry ends the extract
        // with its code 30.
        assertEquals(30, run(Evil.toFile(), "-x", "-o", "out/x"));
        assertFalse(Temp.resolve("escaped.txt").toFile().exists());
    }

    @Test
    void extractWithoutOutputWritesBesideTheProgram() throws Exception {
        createArchive();
        // The program's classes are copied into a directory whose name has a space.
        Path Beside = Files.createDirectories(Temp.resolve("a b"));
        // The location is turned into a path through a URI so that the space, encoded in the URL,
        // is decoded.
        Path Classes = Paths.get(ProgramCLI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> Tree = Files.walk(Classes)) {
            // Files.walk visits a directory before its contents, so each directory is copied
            // before the files inside it.
            for (Path Element : (Iterable<Path>) Tree::iterator) {
                Files.copy(Element, Beside.resolve("classes").resolve(Classes.relativize(Element).toString()));
            }
        }
        // Prepending the copy makes ProgramCLI load from it, so the output lands in 'a b', the
        // parent of the classes directory.
        ClassPath = Beside.resolve("classes") + File.pathSeparator + ClassPath;
        assertEquals(0, run(null, "-x", "-f", "a.txz"), "stderr: " + read(Err));
        assertEquals("top\n", read(Beside.resolve("f.txt").toFile()));
    }

    @Test
    void checksumsGoToStandardOutputOrTheOutputFile() throws Exception {
        createArchive();
        assertEquals(0, run(null, "-s", "-f", "a.txz"));
        String Sums = read(Out);
        // 'hello\n' sums to 542, 'world\n' to 562.
        assertTrue(Sums.contains("000000000000021E  d/a.txt\n"), Sums);
        assertTrue(Sums.contains("0000000000000232  d/sub/b.txt\n"), Sums);
        // A directory has no contents and sums to zero.
        assertTrue(Sums.contains("0000000000000000  d/\n"), Sums);

        assertEquals(0, run(null, "-s", "-f", "a.txz", "-o", "sums.txt"));
        // With -o the same text goes to the file instead of standard output.
        assertEquals(Sums, read(new File(Work, "sums.txt")));
    }

    @Test
    void createWritesToStandardOutputAndListReadsStandardInput() throws Exception {
        // Without -f the archive is written to standard output, so verbose names must go to
        // standard error to keep it intact.
        assertEquals(0, run(null, "-c", "d", "-l", "0", "-v"));
        assertTrue(read(Err).contains("b.txt"), "verbose names go to standard error");
        File Archive = Temp.resolve("stdout.txz").toFile();
        // The archive is moved away before the next run truncates Out.
        assertTrue(Out.renameTo(Archive));

        assertEquals(0, run(Archive, "-t"));
        assertEquals(lines("d/\nd/sub/\nd/sub/b.txt\nd/a.txt"), lines(read(Out)));
    }

    @Test
    void helpPrintsTheOptions() throws Exception {
        assertEquals(0, run(null, "-h"));
        String Help = read(Out);
        assertTrue(Help.startsWith("usage: txz"), Help);
        assertTrue(Help.contains("-x,--extract"), Help);
    }

    @Test
    void licensesPrintTheFourFullTexts() throws Exception {
        assertEquals(0, run(null, "-w"), "stderr: " + read(Err));
        String Licenses = read(Out);
        // DOTALL lets '.*?' span lines; the four texts must appear in this order.
        assertTrue(Pattern.compile("^LibTXZ License:\n\\s*GNU GENERAL PUBLIC LICENSE\n.*?END OF TERMS AND CONDITIONS"
                + ".*?\nApache Commons CLI License:\n\\s*Apache License\n.*?END OF TERMS AND CONDITIONS"
                + ".*?\nJTar License:\n\\s*Apache License\n.*?END OF TERMS AND CONDITIONS"
                + ".*?\nXZ License:\n.*?public domain", Pattern.DOTALL).matcher(Licenses).find(), Licenses);
    }

    @Test
    void errorsExitWithTheirCodes() throws Exception {
        // A lone -v gives no job; 2 is for an unknown option.
        assertEquals(1, run(null, "-v"));
        assertEquals(2, run(null, "-z"));
        // Each job has its own code for a file it cannot read: 10, 20, 30 and 40.
        assertEquals(10, run(null, "-c", "missing", "-f", "b"));
        assertEquals(20, run(null, "-t", "-f", "missing.txz"));
        assertEquals(30, run(null, "-x", "-f", "missing.txz", "-o", "out"));
        assertEquals(40, run(null, "-s", "-f", "missing.txz"));
        // Err holds only the last run's output, that of the checksum job.
        String Errors = read(Err);
        assertTrue(Errors.startsWith("File reading error: "), Errors);
    }
}
