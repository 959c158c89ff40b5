package com.pf.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A atomic file output stream writes to a temp file and rename it to the target file at close(). It's intended
 * to use in a single thread as it's not thread-safe.
 *
 */
public final class AtomicFileOutputStream extends OutputStream {
    private final File target;
    private final File tempFile;
    private FileOutputStream out;
    private boolean committed;
    private CommitListener listener;


    /**
     * Callback when the target file is ready to read.
     */
    public interface CommitListener {
        /**
         * Implementor can throw an {@link java.io.IOException} to stop the commit.
         * @param file The file ready to read
         * @throws IOException if implementor chooses to stop the commit.
         */
        public void onFileReady(File file) throws IOException;
    }

    public AtomicFileOutputStream(File target) throws IOException {
        if (target.isDirectory()) {
            throw new IOException(target + " is a directory.");
        }

        this.target = target;
        // The temp file sits in the target's directory so the rename stays on one file system.
        // createTempFile rejects a target name shorter than three characters.
        tempFile = File.createTempFile(target.getName(), ".part", target.getParentFile());
        out = new FileOutputStream(this.tempFile);
    }

    public AtomicFileOutputStream setCommitListener(CommitListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Marks the data complete. Only close() may follow, and close() does the rename. Without
     * commit, close() discards the temp file.
     */
    public void commit() {
        committed = true;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        checkNotCommitted();
        out.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        checkNotCommitted();
        out.write(buffer, offset, count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        checkNotCommitted();
        out.write(oneByte);
    }

    @Override
    public void flush() throws IOException {
        checkNotCommitted();
        out.flush();
    }

    /**
     * Close order matters: the listener checks the temp file first, then the target is replaced,
     * then the listener checks the target. A failure before the rename deletes the temp file. A
     * listener failure after the rename deletes the target.
     */
    @Override
    public void close() throws IOException {
        if (out != null) {
            boolean onClosedSuccess = true;
            try {
                out.close();
                out = null;  // To keep it idempotent.
                if (committed) {
                    if (listener != null) {
                        listener.onFileReady(tempFile);
                    }
                    // Removes any existing target first, since renameTo is not guaranteed to
                    // replace it.
                    target.delete();
                    if (!tempFile.renameTo(target)) {
                        throw new IOException("Could not rename " + tempFile + " to " + target);
                    }
                    // After a successful rename the temp file no longer exists, so there is
                    // nothing for the finally block to delete.
                    onClosedSuccess = false;
                    if (listener != null) {
                        try {
                            listener.onFileReady(target);
                        } catch (Throwable t) {
                            // Roll back.
                            target.delete();
                            throw t;
                        }
                    }
                }
            } finally {
                if (onClosedSuccess) {
                    tempFile.delete();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // A stream that was never closed is discarded, never committed, when collected.
            committed = false;
            close();
        } finally {
            super.finalize();
        }
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("No method can be called except close() after " +
                    "setTransactionSuccessful() being invoked.");
        }
    }
}
