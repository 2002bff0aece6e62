package org.aldetec.libtxz;

import java.io.IOException;
import java.io.OutputStream;

import org.kamranzafar.jtar.TarOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Stream for compressing and writing Tar+XZ archives.
 *
 * @see XZOutputStream
 * @see org.kamranzafar.jtar.TarOutputStream
 */
public class TXZOutputStream extends TarOutputStream {

    /**
     * Defines the output stream and compression level.
     *
     * @param Output           OutputStream used for writing the archive information.
     * @param CompressionLevel Level for compressing the archive information (from 0 to
     *                         9).
     * @throws java.io.IOException If cannot write or read the archive.
     */
    public TXZOutputStream(OutputStream Output, int CompressionLevel) throws IOException {
        // LZMA2Options accepts presets 0 to 9 only; create clamps the level beforehand, so other
        // callers must keep it in that range themselves.
        super(new XZOutputStream(Output, new LZMA2Options(CompressionLevel)));
    }
}
