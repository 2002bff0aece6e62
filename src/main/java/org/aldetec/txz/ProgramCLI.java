package org.aldetec.txz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.aldetec.libtxz.TXZEntry;
import org.aldetec.libtxz.TXZInputStream;
import org.aldetec.libtxz.TXZOutputStream;
import org.aldetec.libtxz.TXZUtils;
import org.kamranzafar.jtar.TarEntry;

/**
 * Class that manages the command line interface of the program.
 */
public class ProgramCLI {

    /**
     * Prevent instantiation.
     */
    private ProgramCLI() {
    }

    /**
     * Default compression level for the ProgramCLI.
     */
    private static final int DEFAULT_COMPRESSION_LEVEL = 7;

    /**
     * The run method for ProgramCLI.
     *
     * @param argv Command line arguments.
     */
    public static void main(String[] argv) {
        try {
            // Work with the command line options.
            CommandLine ProgramOptions = parseOptions(argv);
            // Only the first matching action runs, in the order help, license, create, list,
            // extract, checksums; any extra action flags are ignored.
            if (ProgramOptions.hasOption("help")) {
                printHelp();
            } else if (ProgramOptions.hasOption("license")) {
                printLicenses();
            } else if (ProgramOptions.hasOption("create")) {
                // The ".txz" suffix is added when missing, and the match is case-sensitive, so
                // "out" becomes "out.txz" and "a.TXZ" becomes "a.TXZ.txz". A non-numeric level
                // makes parseInt throw here, which ends up in the generic handler below.
                create(
                        ProgramOptions.getOptionValues("create"),
                        (ProgramOptions.hasOption("file"))
                                ? new File((ProgramOptions.getOptionValue("file")).endsWith(".txz")
                                ? ProgramOptions.getOptionValue("file")
                                : ProgramOptions.getOptionValue("file") + ".txz")
                                : null, // Standard output.
                        (ProgramOptions.hasOption("level"))
                                ? Integer.parseInt(ProgramOptions.getOptionValue("level"))
                                : DEFAULT_COMPRESSION_LEVEL,
                        ProgramOptions.hasOption("verbose")
                );
            } else if (ProgramOptions.hasOption("list")) {
                list(
                        (ProgramOptions.hasOption("file"))
                                ? new File(ProgramOptions.getOptionValue("file"))
                                : null, // Standard input.
                        ProgramOptions.hasOption("verbose")
                );
            } else if (ProgramOptions.hasOption("extract")) {
                extract(
                        (ProgramOptions.hasOption("file"))
                                ? new File(ProgramOptions.getOptionValue("file"))
                                : null, // Standard input.
                        (ProgramOptions.hasOption("output"))
                                ? new File(ProgramOptions.getOptionValue("output"))
                                : null, // Default directory (the program's directory).
                        ProgramOptions.hasOption("verbose")
                );
            } else if (ProgramOptions.hasOption("checksums")) {
                computeChecksums(
                        (ProgramOptions.hasOption("file"))
                                ? new File(ProgramOptions.getOptionValue("file"))
                                : null, // Standard input.
                        (ProgramOptions.hasOption("output"))
                                ? new File(ProgramOptions.getOptionValue("output"))
                                : null, // Standard output.
                        ProgramOptions.hasOption("verbose")
                );
            } else {
                // Exit codes used by this class: 1 no action, 2 parse error, 3 resource error, 10
                // create, 20 list, 30 extract, 40 checksums, -1 anything else.
                System.err.println("No such option. Use the -h option for help.");
                System.exit(1);
            }

            // Exit normally.
            System.exit(0);
        } catch (Throwable Error) {
            // Throwable is caught so that any unexpected failure, including a bad level value,
            // still ends with a message and a nonzero status.
            System.err.println("Unexpected error: " + Error.toString());
            System.exit(-1); // Error.
        }
    }

    /**
     * Creates the options for the program.
     *
     * @return Options object with every available option.
     */
    private static Options createOptions() {
        // Support for various commands.
        Option CreateOpt = new Option("c", "create", true, "Creates a file, if no -f option is present, the program will write to the standard output.");
        // Unlimited values lets one -c take several input paths, which reach create as the
        // InputList array.
        CreateOpt.setArgs(Option.UNLIMITED_VALUES);

        // Available options.
        Option[] Opts = {
                new Option("h", "help", false, "Prints the help text."),
                new Option("w", "license", false, "Prints the full program license. I recomend that you use the command 'more' "
                        + "because this option will print all of the licenses of this program."),
                CreateOpt,
                new Option("t", "list", false, "List a file's contents, if no -f option is present, this program will read from standard input."),
                new Option("x", "extract", false, "Extract a file, if no -f is present, the program will read from standard input."),
                new Option("s", "checksums", false, "Compute all the checksums of the files contained in a file, if no -f option is present"
                        + ", this program will read from standard input, also if no -o option is present, the program will write to standard output."),
                new Option("l", "level", true, "Set the compression level, default is " + DEFAULT_COMPRESSION_LEVEL + "."),
                new Option("f", "file", true, "Set the output file."),
                new Option("o", "output", true, "Set the output directory, if the directory doesn't exists, txz will create one."),
                new Option("v", "verbose", false, "Prints more information during run.")
        };

        // Creates the options and returns the object.
        Options ProgramOptions = new Options();
        for (Option Element : Opts) {
            ProgramOptions.addOption(Element);
        }
        return ProgramOptions;
    }

    /**
     * This function parses all of the commnd line options of the program.
     *
     * @param argv Command line arguments.
     * @return CommandLine object with the parsed options.
     */
    private static CommandLine parseOptions(String[] argv) {
        // Create the options and the options parser.
        Options Opts = createOptions();
        CommandLineParser OptsParser = new DefaultParser();

        // Parse the options with the parser object.
        CommandLine OptsCmd = null;
        try {
            OptsCmd = OptsParser.parse(Opts, argv);
        } catch (ParseException Error) {
            System.err.println("Unable to parse the command line options: " + Error.toString());
            // The process exits here on a parse error, so main never receives a null CommandLine.
            System.exit(2); // Parsing error.
        }

        // Returns the command line.
        return OptsCmd;
    }

    /**
     * This function prints a help file for the options.
     */
    private static void printHelp() {
        // Creates and print the help text.
        HelpFormatter ProgramOptionsFormatter = new HelpFormatter();
        // The final true makes the formatter generate the usage line from the options.
        ProgramOptionsFormatter.printHelp("txz", "Handle Tar+XZ files.", createOptions(),
                "\nThis program is free software licensed under the General Public License Version 3, "
                        + "you can read more using the -w option.", true);
    }

    /**
     * Reads the specified resource from the JAR, and prints it to the standard
     * output.
     *
     * @param Path JAR Resource path as a string.
     */
    protected static void printResource(String Path) {
        // Catch an error on the resource extraction.
        try {
            // Opens the resource stream and read every byte from the stream.
            try (InputStream In = ProgramCLI.class.getResourceAsStream(Path)) {
                // Buffer of bytes written to the stream.
                ByteArrayOutputStream Buffer = new ByteArrayOutputStream();

                // Helper variable for holding the read data.
                int Data;

                // Read every byte.
                while ((Data = In.read()) != -1) {
                    // The resource is read one byte at a time into memory, then decoded with the
                    // platform default charset when printed.
                    Buffer.write(Data);
                }

                // Prints the extracted resource to the standard output.
                System.out.println(new String(Buffer.toByteArray()));
            }
        } catch (NullPointerException | IOException Error) {
            // getResourceAsStream returns null for a missing resource, and the read call then
            // throws NullPointerException, which is why that exception is caught too.
            System.err.println("Unable to read resource '" + Path + "': " + Error.toString());
            System.exit(3); // IO Exception error.
        }
    }

    /**
     * Prints the full reproduction of the licenses used and applicable for this program.
     */
    protected static void printLicenses() {
        // LibTXZ license.
        System.out.println("LibTXZ License:");
        // These paths must match where each license file is packaged in the JAR; a wrong path
        // exits with status 3 after printing whatever came before it.
        printResource("/org/aldetec/libtxz/LICENSE");

        // Apache Commons License
        System.out.println("\nApache Commons CLI License:");
        printResource("/org/apache/commons/cli/LICENSE");

        // JTar License
        System.out.println("\nJTar License:");
        printResource("/org/kamranzafar/jtar/LICENSE.txt");

        // XZ License
        System.out.println("\nXZ License:");
        printResource("/org/tukaani/xz/COPYING");
    }

    /**
     * This method manages the creation of a Tar+XZ file.
     *
     * @param InputList List of files as in they would be in a command line
     *                  argument list.
     * @param Output    File to be used as output.
     * @param Level     Compression level.
     * @param Verbose   Makes the program print information during execution.
     */
    protected static void create(String[] InputList, File Output, int Level, boolean Verbose) {
        // Compression level should be in the range from 0 to 9. If the
        // supplied compression level isn't in the range, the default
        // compression level will be used (Level 7).
        Level = (Level >= 0 && Level <= 9) ? Level : DEFAULT_COMPRESSION_LEVEL;

        // Open the Output file.
        try {
            // When writing to standard output, the verbose listing goes to standard error instead,
            // so that the archive bytes are not mixed with text.
            OutputStream Out = (Output == null)
                    ? System.out // Standard output.
                    : new FileOutputStream(Output);
            // Closing the tar stream at the end of this block finishes the archive; the file
            // stream is closed separately afterwards.
            try (TXZOutputStream OutTXZ = new TXZOutputStream(Out, Level)) {
                // Each entry header must be written before its data, because bytes written after
                // putNextEntry belong to that entry.
                for (String InputElement : InputList) {
                    // Removing the absolute parent path plus a separator makes names relative to
                    // it, e.g. "/home/u/docs/a.txt" with parent "/home/u" is stored as
                    // "docs/a.txt".
                    File InputFile = new File(InputElement);

                    // All of the names are relative.
                    OutTXZ.putNextEntry(
                            new TXZEntry(
                                    InputFile,
                                    InputFile.getAbsolutePath().replace(InputFile.getAbsoluteFile().getParent() + File.separator, "")
                            )
                    );

                    // Run if it is a directory.
                    if (InputFile.isDirectory()) {
                        // Verbose mode.
                        if (Verbose && Output == null) {
                            // A directory is written as a header only; its contents follow as
                            // separate entries taken from the recursive scan with no depth limit.
                            System.err.println(InputFile.getAbsolutePath());
                        } else if (Verbose && Output != null) {
                            System.out.println(InputFile.getAbsolutePath());
                        }

                        // Scan the directory.
                        for (File Input : TXZUtils.scanDirectory(InputFile.getAbsolutePath(), true, -1)) {
                            // All of the names are relative.
                            OutTXZ.putNextEntry(
                                    new TXZEntry(
                                            Input,
                                            Input.getAbsolutePath().replace(InputFile.getAbsoluteFile().getParent() + File.separator, "")
                                    )
                            );

                            // Execute this only if the entry is a file.
                            if (Input.isFile()) {
                                // Only regular files get data, since a directory entry has no
                                // body.
                                try (InputStream InputFileStream = new FileInputStream(Input)) {
                                    // Helper variable for holding the read data.
                                    int Data;

                                    // Read every byte.
                                    while ((Data = InputFileStream.read()) != -1) {
                                        OutTXZ.write(Data);
                                    }
                                }
                            }

                            // Verbose mode.
                            if (Verbose && Output == null) {
                                System.err.println(Input.getAbsolutePath());
                            } else if (Verbose && Output != null) {
                                System.out.println(Input.getAbsolutePath());
                            }
                        }
                    } else { // File.
                        try (InputStream InputFileStream = new FileInputStream(InputFile)) {
                            // Helper variable for holding the read data.
                            int Data;

                            // Read every byte.
                            while ((Data = InputFileStream.read()) != -1) {
                                OutTXZ.write(Data);
                            }
                        }

                        // Verbose mode.
                        if (Verbose && Output == null) {
                            System.err.println(InputFile.getAbsolutePath());
                        } else if (Verbose && Output != null) {
                            System.out.println(InputFile.getAbsolutePath());
                        }
                    }
                }
            }

            // Closes additional streams when using a normal file.
            if (Output != null) {
                // Standard output is left open because the process may still print to it.
                Out.close();
            }
        } catch (IOException | IllegalArgumentException Error) {
            // IllegalArgumentException is caught here alongside I/O errors so that a bad input
            // path is reported as a creation error.
            System.err.println("File creation error: " + Error.toString());

            // Debug mode.
            if (Verbose) {
                Error.printStackTrace(System.err);
            }

            System.exit(10); // File creation error.
        }
    }

    /**
     * This method implements the file listing mechanisms.
     *
     * @param Input   File to be used when listing files (Null for standard
     *                input).
     * @param Verbose Makes the program show more information during execution.
     */
    protected static void list(File Input, boolean Verbose) {
        // Readds from the standard input if the Input is null, otherwise read
        // from the specified file.
        try {
            // Standard input is only wrapped, never closed, because the process does not own it.
            InputStream In = (Input == null) ? System.in : new FileInputStream(Input);
            // The entry header is enough for listing; the loop reads no entry data.
            try (TXZInputStream InTXZ = new TXZInputStream(In)) {
                // Get the entries list.
                TarEntry CurrentEntry;

                // List the entries.
                while ((CurrentEntry = InTXZ.getNextEntry()) != null) {
                    // Display more information about the archive only if the verbose
                    // mode is enabled.
                    System.out.println(
                            ((Verbose)
                                    ? ("[" + CurrentEntry.getModTime() + "]\t"
                                    + "[" + (CurrentEntry.isDirectory() ? "D" : "F") + "] "
                                    + "[" + (String.format("%10d", CurrentEntry.getSize()).replace(" ", "-")) + "] ")
                                    : "")
                                    + CurrentEntry.getName()
                    );
                }
            }

            // Closes additional streams when using a normal file.
            if (Input != null) {
                In.close();
            }
        } catch (IOException Error) {
            System.err.println("File reading error: " + Error.toString());

            // Debug mode.
            if (Verbose) {
                Error.printStackTrace(System.err);
            }

            System.exit(20); // File read error.
        }
    }

    /**
     * This function manages the file extraction.
     *
     * @param Input     File to be used when extracting the archive (Null for standard
     *                  input).
     * @param Output    Directory to be used as output (Null for the directory containing the program).
     * @param Verbose   Makes the program show more information during execution.
     */
    protected static void extract(File Input, File Output, boolean Verbose) {
        // Stream for holding the input data.
        try {
            // Open the input file.
            InputStream In = (Input == null) ? System.in : new FileInputStream(Input);

            // Get the output directory, and if it is non-existent, then create it.
            Output = (Output == null)
                    ? (Paths.get(URI.create((ProgramCLI.class).getProtectionDomain().getCodeSource().getLocation().toString())).getParent()).toFile()
                    : Output;
            if (!Output.exists()) {
                Output.mkdirs();
            }
            // The output directory must exist before the loop, because the canonical path check
            // below resolves it on every entry.
            try (TXZInputStream InTXZ = new TXZInputStream(In)) {
                // Current entry.
                TarEntry CurrentEntry;

                // Extract all the entries.
                while ((CurrentEntry = InTXZ.getNextEntry()) != null) {
                    // Current file.
                    File CurrentFile = new File(Output.getAbsolutePath() + File.separator + CurrentEntry.getName());

                    // Refuse an entry whose path leaves the output directory.
                    if (!CurrentFile.getCanonicalFile().toPath().startsWith(Output.getCanonicalFile().toPath())) {
                        throw new IOException("Entry outside the output directory: " + CurrentEntry.getName());
                    }

                    // Writes the file.
                    if (CurrentEntry.isDirectory()) {
                        // If the current entry is a directory, then create it, on the
                        // specified path.
                        CurrentFile.mkdirs();
                    } else {
                        // Otherwise, write the file to the output directory.
                        try (OutputStream CurrentEntryOutput = new FileOutputStream(CurrentFile)) {
                            // Helper variable for holding the read data.
                            int Data;

                            // Read every byte.
                            while ((Data = InTXZ.read()) != -1) {
                                CurrentEntryOutput.write(Data);
                            }
                        }
                    }

                    // Set the modified time of the file.
                    CurrentFile.setLastModified(CurrentEntry.getModTime().getTime());

                    // Verbose mode.
                    if (Verbose) {
                        System.out.println(Output.getAbsolutePath() + File.separator + CurrentEntry.getName());
                    }
                }
            }

            // Closes additional streams when using a normal file.
            if (Input != null) {
                In.close();
            }
        } catch (IOException Error) {
            System.err.println("File extraction error: " + Error.toString());

            // Debug mode.
            if (Verbose) {
                Error.printStackTrace(System.err);
            }

            System.exit(30); // File extraction error.
        }
    }

    /**
     * This function manages the checksum computation.
     *
     * @param Input     File to be used as input (Null for standard input).
     * @param Output    File to be used as output (Null for standard output).
     * @param Verbose   Makes the program show more information during execution.
     */
    protected static void computeChecksums(File Input, File Output, boolean Verbose) {
        // Stream for holding the input data.
        try {
            // Open the input and output files.
            InputStream In = (Input == null) ? System.in : new FileInputStream(Input);
            // The checksum lines go to this stream, while errors go to standard error, so with no
            // -o only the sums appear on standard output.
            OutputStream Out = (Output == null) ? System.out : new FileOutputStream(Output);
            try (TXZInputStream InTXZ = new TXZInputStream(In)) {
                // Current entry.
                TarEntry CurrentEntry;

                // List the entries.
                while ((CurrentEntry = InTXZ.getNextEntry()) != null) {
                    // Write each one of the files on the list to the output.
                    try (ByteArrayOutputStream DataStream = new ByteArrayOutputStream()) {
                        // Helper variable for holding the read data.
                        int Data;

                        // Read every byte.
                        while ((Data = InTXZ.read()) != -1) {
                            DataStream.write(Data);
                        }

                        // Computes the 'sum' of the uncompressed data of each file.
                        Out.write(
                                (
                                        String.format("%016X", CurrentEntry.computeCheckSum(DataStream.toByteArray()))
                                                + "  "
                                                + CurrentEntry.getName()
                                                + "\n"
                                ).getBytes()
                        );
                    }
                }
            }

            // Closes additional streams when using a normal file.
            if (Input != null) {
                In.close();
            }

            // Closes the additional stream when using a normal file.
            if (Output != null) {
                Out.close();
            }
        } catch (IOException Error) {
            System.err.println("File reading error: " + Error.toString());

            // Debug mode.
            if (Verbose) {
                Error.printStackTrace(System.err);
            }

            System.exit(40); // File read error.
        }
    }
}
