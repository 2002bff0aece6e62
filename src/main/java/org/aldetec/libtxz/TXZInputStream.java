package org.aldetec.libtxz;

import java.io.IOException;
import java.io.InputStream;

import org.kamranzafar.jtar.TarInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * Stream for decompressing and reading Tar+XZ archives.
 *
 * @see XZInputStream
 * @see org.kamranzafar.jtar.TarInputStream
 */
public class TXZInputStream extends TarInputStream {

    /**
     * Creates an instance of the input stream.
     *
     * @param Input InputStream used for reading the archive information.
     * @throws java.io.IOException If cannot write or read the archive.
     */
    public TXZInputStream(InputStream Input) throws IOException {
        // Wrapping the source in an XZ decoder means the tar reader only ever sees decompressed
        // bytes; non-XZ input can fail here, before any entry is read.
        super(new XZInputStream(Input));
    }
}
