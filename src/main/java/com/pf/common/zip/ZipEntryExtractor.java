/*
 * Extracts one zip entry to a file atomically: the entry's bytes are copied into an
 * AtomicFileOutputStream temp file, committed, then renamed onto the destination when the output
 * is closed. When the entry records a CRC, a commit listener hashes the temp file and again the
 * renamed file with CRC-32, throwing on a mismatch to stop or roll back the commit.
 */
package com.pf.common.zip;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.pf.common.io.AtomicFileOutputStream;
import com.pf.common.io.IO;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class ZipEntryExtractor {

    public static void extract(ZipFile zipFile, String entryName, File dest) throws IOException {
        ZipEntryInputStream entryInputStream = null;
        AtomicFileOutputStream out = null;
        try {
            entryInputStream = ZipEntryInputStream.open(zipFile, entryName);
            out = new AtomicFileOutputStream(dest);
            final long expectedCrc = entryInputStream.getCrc();
            if (expectedCrc != -1) {
                out.setCommitListener(new AtomicFileOutputStream.CommitListener() {
                    @Override
                    public void onFileReady(File file) throws IOException {
                        HashCode hashCode = Files.hash(file, Hashing.crc32());
                        // The cast keeps the low 32 bits, which hold the whole CRC-32 value, so it
                        // compares directly with asInt.
                        if (hashCode.asInt() != (int) expectedCrc) {
                            throw new ZipException("CRC mismatch. The disk is bad.");
                        }
                    }
                });
            }
            IO.copy(entryInputStream, out, false);
            out.commit();
        } finally {
            IO.closeQuietly(entryInputStream);
            if (out != null) {
                out.close();
            }
        }
    }
}
