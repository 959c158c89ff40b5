/*
 * Downloads a URI into a file through HttpURLConnection, either whole or as one byte range,
 * retrying with timeouts taken from the shared Config and timing each phase into a DownloadStats.
 * download runs up to maxRetries+1 attempts of downloadOnce. Each attempt resumes at rangeStart
 * plus the bytes already copied, sends a Range header when ranged, and streams the body through
 * copyStream. The state counter orders setup: a range applies only to a new task, and claimSlice
 * can narrow a new or running task to one slice whose end becomes the point where copyStream
 * stops.
 */
package com.pf.common.downloader;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask extends Task {
    private static final int DEFAULT_BUFFER_SIZE = 8192; //8kb

    private final int maxRetries;
    /**
     * Starts at the retry count passed in and rises by one per attempt, so a task made by retryOf
     * continues the count of the task it replaces.
     */
    private volatile int attemptCount;

    private volatile boolean ranged;
    private volatile int rangeStart;
    private volatile int rangeLength;

    /**
     * Bytes written so far; kept across attempts so a retry resumes after them.
     */
    private volatile int copiedBytes;
    /**
     * Stays at Integer.MAX_VALUE until claimSlice picks a slice, so copyStream cannot stop early
     * before then.
     */
    private volatile int bestEnd = Integer.MAX_VALUE;
    private volatile int bestIndex=-1;

    private ByteRange byteRange;

    private final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    private final Object lock = new Object();

    private final DownloadStats.StatsBuilder stats = new DownloadStats.StatsBuilder();

    /**
     * state: 0 new, 1 byte range set, 2 executing, 3 sliced */
    private final AtomicInteger state = new AtomicInteger();

    private DownloadTask(TaskBuilder builder, int retries, int maxRetries) {
        super(builder);
        this.maxRetries = maxRetries;
        this.attemptCount = retries;
        this.stats.attempts = retries;
    }

    DownloadTask(TaskBuilder builder, int maxRetries) {
        this(builder, 0, maxRetries);
    }

    /**
     * Builds a replacement with maxRetries 0, so it makes exactly one attempt; its
     * onBeforeDownload hook copies the range and progress of from. Any other Task type is rejected
     * with UnsupportedOperationException.
     */
    public static DownloadTask retryOf(final Task from, TaskBuilder builder) {
        if ( !(from instanceof DownloadTask) ) {
            throw new UnsupportedOperationException("from is not DownloadTask");
        }

        final DownloadTask _from = (DownloadTask) from;
        return new DownloadTask(builder, from.getRetryCount(), 0) {
            @Override
            void onBeforeDownload() throws Exception {
                copyProgressFrom(_from);
            }
        };
    }

    /**
     * assignRange only takes effect if this task is still new. copiedBytes is copied only when
     * positive, and downloadOnce then asks for bytes from rangeStart plus that count.
     */
    final void copyProgressFrom(DownloadTask from){
        if ( from.byteRange != null ) {
            assignRange(from.byteRange.index, from.byteRange.count, from.byteRange.total);
        }

        if ( from.copiedBytes > 0 ) {
            this.copiedBytes = from.copiedBytes;
        }
    }

    @Override
    int getRetryCount() {
        return this.attemptCount;
    }

    /**
     * Treats count as the length to split and total as the number of slices: index 1, count 1000,
     * total 4 gives start 250 and length 250.
     */
    final void assignRange(int index, int count, int total) {
        this.byteRange = new ByteRange(index, count, total);

        int rangeStart = sliceStart(byteRange.index, byteRange.count, byteRange.total);
        int rangeLength = sliceLength(byteRange.index, byteRange.count, byteRange.total);

        Log.d("DownloadTask", "setByteRange. index=" + index +
                        ", start:" + rangeStart +
                        ", length:" + rangeLength
        );

        applyRange(rangeStart, rangeLength);
    }

    /**
     * @param start start of byte stream
     * @param length length of input from the start byte
     */
    final void applyRange(int start, int length) {
        // Only the first call on a new task applies; later calls, or calls after download or
        // claimSlice has moved the state on, are ignored. A negative start or a zero length leaves
        // the task unranged.
        if (state.compareAndSet(0, 1)) {
            this.rangeStart = start;
            this.rangeLength = length;
            this.ranged = this.rangeStart >= 0 && this.rangeLength > 0;
        }
    }

    /**
     * Switches the task to the sliced state and splits a length of index bytes into total slices.
     * It picks the first slice whose end lies beyond the bytes copied so far. With index 1000,
     * total 4 and 300 bytes copied, slice 0 ends at 249 and is skipped; slice 1 ends at 499 and is
     * chosen, so bestEnd becomes 499 and 1 is returned. Later calls return the same index. Throws
     * IllegalStateException once a range has been applied, and IndexOutOfBoundsException when no
     * slice qualifies.
     */
    final int claimSlice(int index, int total) {
        synchronized (lock) {
            if ( this.state.get() == 3 ) {
                if ( this.bestIndex < 0 )
                    throw new IndexOutOfBoundsException();

                return this.bestIndex;
            }

            if ( !this.state.compareAndSet(0, 3) &&
                  !this.state.compareAndSet(2, 3)
            ) {
                throw new IllegalStateException();
            }

            for(int i=0; i < total; i++){
                int start = sliceStart(i, index, total);
                int end = start + sliceLength(i, index, total) - 1;
                if ( this.bestEnd > end && this.copiedBytes < end ) {
                    this.bestEnd = end;
                    this.bestIndex = i;
                    return bestIndex;
                }
            }

            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    final void download(URI uri, File tempFile) throws Exception {
        //mark as executing unless a byte range was set before
        this.state.compareAndSet(0, 2);

        this.stats.ranged = this.ranged;
        this.stats.rangeStart = this.rangeStart;
        this.stats.rangeLength = this.rangeLength;

        // Each attempt re-reads both timeouts from Config, so a timeout recorded by this or any
        // other task makes the next attempt wait longer.
        for(int i=0; i < maxRetries+1; i++) {
            attemptCount++;

            this.stats.attempts++;
            int connectionTimeout = Config.INSTANCE.nextConnectionTimeout();
            int readTimeout = Config.INSTANCE.nextReadTimeout();

            try {
                downloadOnce(
                        uri,
                        tempFile,
                        connectionTimeout, readTimeout
                );

                break;
            } catch (AbortException e) {
                throw e;

            } catch (HttpException e) {
                // Only timeouts are counted as errors and fed back to Config.
                switch (e.type) {

                    case HttpException.TYPE_CONNECTION:
                        this.stats.errorCount++;
                        this.stats.connectTimeouts.add(connectionTimeout);
                        Config.INSTANCE.recordConnectionTimeout(connectionTimeout);
                        break;

                    case HttpException.TYPE_READ:
                        this.stats.errorCount++;
                        this.stats.readTimeouts.add(readTimeout);
                        Config.INSTANCE.recordReadTimeout(readTimeout);
                        break;
                }

                // The last attempt rethrows; earlier ones fall through to the next iteration.
                if (i == maxRetries)
                    throw e;

            } catch(Throwable e) {
                // Any other failure, including the exceptions from checkResponse, is logged and
                // retried without touching the timeouts.
                Log.w("DownloadTask", "onExecuteImpl downloadCount count=" + this.stats.attempts, e);

                if (i == maxRetries)
                    throw e;
            }
        }//end: for(int i=0; i < maxRetries+1; i++)
    }

    private void downloadOnce(URI uri, File tempFile, int connTimeout, int readTimeout) throws Exception {
        InputStream is=null;
        RandomAccessFile os = null;
        HttpURLConnection connection = null;

        long startNanos;

        // Resumes after bytes copied by earlier attempts: rangeStart 250 with 100 bytes copied
        // requests from byte 350.
        int startByte = this.rangeStart + this.copiedBytes;
        if ( this.copiedBytes > 0 ){
            Log.d("DownloadTask", "[Retry] copiedBytes:" + this.copiedBytes + ", realStartByte:" + startByte);
        }

        try {
            checkAborted();
            startNanos = System.nanoTime();

            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setUseCaches(false);

            configure(connection, connTimeout, readTimeout, startByte);

            this.stats.openMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            //execution starts here in real
            checkAborted();
            startNanos = System.nanoTime();
            checkResponse(connection, this.ranged);
            this.stats.headerMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            String setting = connection.getHeaderField("Setting");
            this.stats.setting = setting;

            checkAborted();
            startNanos = System.nanoTime();

            is = connection.getInputStream();
            this.stats.inputMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            startNanos = System.nanoTime();

            int contentLength = connection.getContentLength();
            this.stats.contentLengthMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            startNanos = System.nanoTime();
            os = new RandomAccessFile(tempFile, "rw");

            // An unranged response carries the whole body, so writing restarts at offset 0 and the
            // copied count restarts with it.
            if ( ranged ) {
                os.seek(startByte);
            }
            else {
                this.copiedBytes = 0;
            }

            this.stats.seekMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            checkAborted();
            startNanos = System.nanoTime();

            try {
                copyStream(is, os, contentLength);
            } finally {
                this.stats.copyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            }

        } catch ( SocketTimeoutException e ) {
            // A timeout before the input stream is obtained, which includes waiting for the
            // response code, counts as a connection timeout. Once the stream is open, a timeout
            // counts as a read timeout.
            throw new HttpException( is == null ? "Connection" : "Read", e, is == null ? HttpException.TYPE_CONNECTION : HttpException.TYPE_READ);

        } finally {
            // Runs on success and failure alike, so each attempt releases its streams and
            // connection before the next one opens new ones.
            IO.closeQuietly(is, os);
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private void configure(HttpURLConnection connection, int connTimeout, int readTimeout, int rangeStart) throws Exception {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        // Timeouts are set only for a positive connection timeout; otherwise both timeouts keep
        // the connection's defaults.
        if ( connTimeout > 0 ) {
            connection.setConnectTimeout(connTimeout);
            connection.setReadTimeout(readTimeout);
        }

        if ( ranged ) {
            // The end stays at the range's last byte while the start moves with resumed bytes:
            // rangeStart 250, length 250 and 100 bytes copied send bytes=350-499.
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (this.rangeStart+this.rangeLength-1));
        }
    }

    private static void checkResponse(HttpURLConnection conn, boolean ranged) throws Exception {
        int responseCode = conn.getResponseCode();

        // Neither exception here is an HttpException, so download logs these and retries without
        // recording a timeout.
        if ( responseCode >= 400 && responseCode < 600 )
            throw new RuntimeException("Response code=" + responseCode + ", message=" + conn.getResponseMessage());

        // A ranged request requires 206; a 200 carries the whole body, not the range.
        if ( ranged && (responseCode != HttpURLConnection.HTTP_PARTIAL || !supportsRanges(conn)) )
            throw new UnsupportedOperationException("Server doesn't support byte range access. Response code=" + responseCode);
    }

    /**
     * True for a 206 response, or for a 200 whose first Accept-Ranges value is bytes in any case;
     * any exception while reading the response gives false.
     */
    static boolean supportsRanges(HttpURLConnection connection){
        try {
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> hdrs = connection.getHeaderFields();

            if ( responseCode == HttpURLConnection.HTTP_PARTIAL )
                return true;
            else if ( responseCode == HttpURLConnection.HTTP_OK && hasAcceptRanges(hdrs) )
                return true;

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasAcceptRanges(Map<String, List<String>> headers){
        List<String> vals = headers.get("Accept-Ranges");
        return vals != null && !vals.isEmpty() && "bytes".equalsIgnoreCase(vals.get(0));
    }

    private void copyStream(InputStream is, DataOutput os, int contentLength) throws Exception {
        // Counts only this call's bytes for the stats, while copiedBytes keeps growing across
        // attempts.
        long byteCount = 0;
        long copyStartNanos = System.nanoTime();
        int n = is.read(buffer);

        if ( n >= 0 )
            byteCount += n;

        while (n >= 0) {
            checkAborted();
            os.write(buffer, 0, n);

            // copiedBytes and bestEnd change under lock so claimSlice sees a consistent pair.
            synchronized (lock) {
                this.copiedBytes += n;

                // Passing the claimed slice's end means the slice is done: with bestEnd 499,
                // copiedBytes moving from 400 to 600 ends the copy here by throwing the finished
                // abort.
                if ( this.copiedBytes > this.bestEnd ) {
                    //report 100%... or there is an abort
                    setProgress(1.0);
                    throw newFinishedAbort();
                }

                // Divides by the range length, else by the smaller of content length and bestEnd,
                // or by bestEnd when the content length is unknown: 250 of 1000 bytes gives 0.25.
                float progress = (float) this.copiedBytes / (this.ranged ? this.rangeLength : (contentLength < 0 ? this.bestEnd : Math.min(contentLength, this.bestEnd)) );
                setProgress(progress);
            }
            checkAborted();
            copyStartNanos = System.nanoTime();

            n = is.read(buffer);

            if ( n >= 0 ) {
                byteCount += n;
            }
        }

        this.stats.bytesCopied = byteCount;
    }


    /**
     * Integer division gives every slice the same base size: rangeLen 1001 over 4 slices puts
     * slice 3 at 750. A sliceCount of zero throws ArithmeticException.
     */
    static int sliceStart(int sliceIndex, int rangeLen, int sliceCount) {
        return sliceIndex * (rangeLen / sliceCount);
    }

    static int sliceLength(int sliceIndex, int rangeLen, int sliceCount) {
        // The last slice absorbs the remainder: with 1001 over 4, slices 0 to 2 get 250 bytes and
        // slice 3 gets 251.
        return sliceIndex == sliceCount-1
                ? (rangeLen - sliceStart(sliceIndex, rangeLen, sliceCount))
                : (rangeLen / sliceCount);
    }

    /**
     * The lists in the result are unmodifiable views of the builder's lists, so timeouts recorded
     * later still show in them.
     */
    DownloadStats getStats() {
        return this.stats.build();
    }

    /**
     * Read-only snapshot of one task's attempts, phase timings in milliseconds, range, Setting
     * response header, bytes copied and failed timeouts.
     */
    static final class DownloadStats {
        private DownloadStats(StatsBuilder b) {
            this.attempts = b.attempts;

            this.openMs = b.openMs;
            this.headerMs = b.headerMs;
            this.inputMs = b.inputMs;
            this.contentLengthMs = b.contentLengthMs;
            this.seekMs = b.seekMs;
            this.copyMs = b.copyMs;

            this.rangeStart = b.rangeStart;
            this.rangeLength = b.rangeLength;
            this.ranged = b.ranged;

            this.setting = b.setting;
            this.bytesCopied = b.bytesCopied;

            this.errorCount = b.errorCount;

            this.connectTimeouts = Collections.unmodifiableList(b.connectTimeouts);
            this.readTimeouts = Collections.unmodifiableList(b.readTimeouts);
        }

        private static final class StatsBuilder {
            DownloadStats build() {
                return new DownloadStats(this);
            }

            private int attempts;
            private long openMs;
            private long headerMs;
            private long inputMs;
            private long contentLengthMs;
            private long seekMs;
            private long copyMs;

            private int rangeStart;
            private int rangeLength;
            private boolean ranged;
            private long bytesCopied;

            private int errorCount;

            private String setting="";

            private final List<Integer> connectTimeouts = new ArrayList<>();
            private final List<Integer> readTimeouts = new ArrayList<>();
        }

        final int attempts;
        final long openMs;
        final long headerMs;
        final long inputMs;
        final long contentLengthMs;
        final long seekMs;
        final long copyMs;

        final int rangeStart;
        final int rangeLength;
        final boolean ranged;
        final String setting;
        final long bytesCopied;

        final int errorCount;

        final List<Integer> connectTimeouts;
        final List<Integer> readTimeouts;
    }

    /**
     * Keeps the arguments of assignRange so copyProgressFrom can apply the same range to a retry.
     */
    private static class ByteRange {
        int index;
        int count;
        int total;

        private ByteRange(int index, int count, int total){
            this.index = index;
            this.count = count;
            this.total = total;
        }
    }

    /**
     * type tells download which timeout to record and report to Config.
     */
    static class HttpException extends IOException {
        static final int TYPE_CONNECTION = 1;
        static final int TYPE_READ = 2;

        HttpException(String message, IOException cause, int type){
            super(message, cause);
            this.type = type;
        }

        public final int type;
    }

}
