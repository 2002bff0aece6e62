package org.aldetec.libtxz;

import java.io.File;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;

/**
 * This class inherits all of the functionality of the TarEntry class for use on
 * the streams which are of XZ compression.
 *
 * @see org.kamranzafar.jtar.TarEntry
 * @see TXZInputStream
 * @see TXZOutputStream
 */
public class TXZEntry extends TarEntry {

    /**
     * Creates a TXZEntry from a byte array.
     *
     * @param HeaderBuffer byte array to use as the header base of the entry.
     */
    public TXZEntry(byte[] HeaderBuffer) {
        // The buffer is handed unchanged to TarEntry, which parses the header fields from it; this
        // class adds no state of its own.
        super(HeaderBuffer);
    }

    /**
     * Creates a TXZEntry from a File and a String.
     *
     * @param File An already existing File in the fileystem.
     * @param Name The path of the file as would be displayed on the archive.
     */
    public TXZEntry(File File, String Name) {
        // Name is stored as the entry path, so the caller decides whether it is relative; create
        // passes a name with the parent directory removed.
        super(File, Name);
    }

    /**
     * Creates an entry from a TarHeader.
     *
     * @param Header header for construction.
     * @see org.kamranzafar.jtar.TarHeader
     * @see org.kamranzafar.jtar.TarEntry#TarEntry(TarHeader)
     */
    public TXZEntry(TarHeader Header) {
        super(Header);
    }
}
