/*
 * Extracts ZIP archives into a directory so that the destination appears only when extraction
 * fully succeeds. unzipFile opens a file and hands it to unzipStream, which writes into a sibling
 * temporary directory and checks that each entry path stays inside it. Each file is written
 * through AtomicFileOutputStream with a CRC-32 check, and at the end the temporary directory is
 * renamed onto the destination. unzipAsync runs the same work on an executor once an archive
 * future completes. Failures are rethrown through Exceptions.propagate after the partial output is
 * removed.
 */
package com.pf.common.downloader;

import com.google.common.base.Function;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.io.AtomicFileOutputStream;
import com.pf.common.io.IO;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Unzipping related functionality. 
 */
public enum UnzipHelper {
    /**
     * No constants, so the enum only holds static methods and cannot be instantiated.
     */
    ;
    
    /**
     * Unzips the given file into the target directory. 
     */
    public static void unzipFile(File srcFile, File dstDir) {
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(srcFile);
            // unzipStream closes the stream too; the finally block here closes it on paths where
            // that call is never reached.
            unzipStream(in, dstDir);
        }
        catch (Throwable t) {
            throw Exceptions.propagate(t);
        }
        finally {
            IO.closeQuietly(in);
        }
    }
    
    /**
     * Unzips stream contents to target directory. On failure both the temporary and the destination directory are deleted. Stream is closed when function returns. 
     */
    public static void unzipStream(InputStream srcStream, File dstDir) {
        final InputStream src = srcStream;
        ZipInputStream zin = null;
        BufferedInputStream in = null;
        
        // For dstDir /data/units the temporary directory is /data/units_temp.
        File dstTmpDir = new File(dstDir.getAbsolutePath() + "_temp");
        dstTmpDir.mkdirs();
        // The .nomedia file is created in the temporary directory so it ends up in dstDir after
        // the rename; failing to create it is only logged.
        createNoMediaFile(dstTmpDir);
        
        try {
            in = new BufferedInputStream(src);
            zin = new ZipInputStream(in);
            extractEntries(zin, dstTmpDir);
            
            // The rename runs only after all entries were written, so this call never leaves a
            // partial extraction in dstDir.
            if (!dstTmpDir.renameTo(dstDir)) {
                throw new IOException("Can't rename src=\"" + dstTmpDir + "\" to dst=\"" + dstDir + "\"");
            }
        }
        catch (Throwable t) {
            FileUtils2.deleteRecursively(dstTmpDir);
            // dstDir is deleted too, so after a failure neither directory is left.
            FileUtils2.deleteRecursively(dstDir);
            throw Exceptions.propagate(t);
        }
        finally {
            IO.closeQuietly(zin, in, src);
        }
    }

    private static void createNoMediaFile(File units) {
        File noMedia = new File(units, ".nomedia");
        
        if (!noMedia.exists()) {
            try {
                if (!noMedia.createNewFile()) {
                    throw new IOException("createNewFile() failed.");
                }
            }
            catch (Throwable t) {
                Log.d("UnzipHelper", "Failed to create file " + noMedia.getAbsolutePath(), t);
            }
        }
    }

    private static void extractEntries(ZipInputStream zin, File dir) throws IOException {
        for (;;) {
            ZipEntry ze = zin.getNextEntry();

            if (ze == null)  {
                break;
            }
            
            String path = ze.getName();
            // Every entry name passes the containment check before anything is created for it.
            File file = resolveEntryFile(dir, path);

            if (ze.isDirectory()) {
                file.mkdirs();
                continue;
            }
            
            File parent = file.getParentFile();

            // A file entry may come without a directory entry before it, so its parents are
            // created on demand.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("mkdirs() failed at " + parent);
            }

            extractEntry(zin, file, ze.getCrc());
        }
    }

    private static File resolveEntryFile(File dir, String path) throws IOException {
        File file = new File(dir, path);
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();

        // Compares canonical paths, which resolve ".." and symbolic links. With base /x/out, entry
        // ../evil gives /x/evil and is rejected; appending the separator stops /x/outside from
        // matching the prefix /x/out.
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new ZipException("Entry is outside of the target directory: " + path);
        }

        return file;
    }

    private static void extractEntry(final ZipInputStream zin, final File file, final long crc) throws IOException {
        AtomicFileOutputStream out = null;
        
        try {
            out = new AtomicFileOutputStream(file);
            
            // -1 means the entry's CRC is unknown, and then no check is made.
            if (crc != -1) {
                out.setCommitListener(new AtomicFileOutputStream.CommitListener(){
                    @Override
                    public void onFileReady(File srcFile) throws IOException {
                        // Runs on the fully written file during commit(), so a mismatch throws out
                        // of commit() and fails the whole unzip.
                        int fileCrc32 = Files.hash(srcFile, Hashing.crc32()).asInt();
                        
                        // A CRC-32 fits in 32 bits, so truncating the long to int gives the same
                        // value Guava's hash returns as an int.
                        if (fileCrc32 != (int)crc) {
                            throw new ZipException("CRC mismatch. The disk is bad.");
                        }
                    }
                });
            }
            
            ByteStreams.copy(zin, out);
            out.commit();
        }
        finally {
            // closeEntry is wrapped so that its IOException is swallowed and cannot replace an
            // exception already in flight; out is then closed even when commit() was not reached.
            IO.closeQuietly(new Closeable() {
                @Override
                public void close() throws IOException {
                   zin.closeEntry();
                }
            });
            
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Unzips given file in asynchronous job using given executor.
     */
    public static ListenableFuture<File> unzipAsync(ListenableFuture<File> file, final File target, Executor executor) {
        // Runs on executor after file completes and yields target; a failed input future fails the
        // returned one without unzipping.
        return Futures.transform(file, new Function<File, File>() {
            @Override
            public File apply(File archive) {
               System.nanoTime();
               UnzipHelper.unzipFile(archive, target);
               return target;
            }
          }, executor);
    }
}
