/*
 * Reads a single zip entry's data and, when the entry records a CRC, routes it through a CRC32
 * CheckedInputStream so that reaching end of stream throws ZipException if the checksum of the
 * bytes read differs. The open factories choose between a stream that leaves the ZipFile open and
 * a subclass that also closes the ZipFile. Close nulls the stream, so repeated closes do nothing.
 */
package com.pf.common.zip;

import com.pf.common.base.Preconditions2;
import com.pf.common.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * {@link ZipEntryInputStream} is a input stream designed to take input for a given zip entry. It helps
 * verify the input corresponding to zip entry that has the specified CRC. Invoking {@link #close()}
 * more than once has no further effect. Note the stream is
 * not buffered, wrap it if necessary.
 *
 */
public class ZipEntryInputStream extends InputStream {
    private final String entryName;
    /**
     * Entry CRC from ZipEntry.getCrc, or -1 when the entry has none, which disables checking.
     */
    private final long crc;
    /**
     * Null after close; a CheckedInputStream whenever crc is not -1, which the cast in verifyCrc
     * relies on.
     */
    protected InputStream stream;

    public static ZipEntryInputStream open(ZipFile zipFile, String entryName) throws IOException {
        return open(zipFile, entryName, false);
    }

    public static ZipEntryInputStream open(ZipFile zipFile, String entryName, boolean closeZipFileAtStreamClose)
            throws IOException {
        return closeZipFileAtStreamClose ? new OwningZipEntryInputStream(zipFile, entryName) :
                new ZipEntryInputStream(zipFile, entryName);
    }

    private static class OwningZipEntryInputStream extends ZipEntryInputStream {
        private final ZipFile zipFile;

        private OwningZipEntryInputStream(ZipFile zipFile, String entryName) throws IOException {
            super(zipFile, entryName);
            this.zipFile = zipFile;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                IO.closeQuietly(stream);
                stream = null;
                // Runs only on the first close, since stream is already null afterwards.
                zipFile.close();
            }
        }
    }

    private ZipEntryInputStream(ZipFile zipFile, String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null) {
            throw new ZipException(entryName + " entry does not exist.");
        }

        InputStream in = Preconditions2.checkNotNull(zipFile.getInputStream(entry),
                "FATAL: zip.getInputStream(entry) == null.");
        this.entryName = entryName;
        this.crc = entry.getCrc();
        // Wraps only when a CRC is known; the checksum then accumulates over every byte read
        // through this stream.
        this.stream = (crc != -1) ? new CheckedInputStream(in, new CRC32()) : in;
    }

    @Override
    public int read() throws IOException {
        return verifyCrc(stream.read());
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return verifyCrc(stream.read(buffer));
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return verifyCrc(stream.read(buffer, byteOffset, byteCount));
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            IO.closeQuietly(stream);
            stream = null;
        }
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    public long getCrc() {
        return crc;
    }

    private int verifyCrc(int countOrEOF) throws ZipException {
        // Checks only at end of stream (a negative result), when the checksum covers all bytes
        // read; e.g. a 10-byte entry read to -1 is compared once, while reads that stop earlier
        // are never checked.
        if (countOrEOF < 0 && crc != -1 && (crc != ((CheckedInputStream) stream).getChecksum().getValue())) {
            throw new ZipException("CRC mismatch. " + this);
        }
        return countOrEOF;
    }

    @Override
    public String toString() {
        return "UnzipEntryStream [" +
                "entryName='" + entryName + '\'' +
                ", crc32=" + String.format(Locale.US, "%08X", (int) crc) +
                "]";
    }
}
