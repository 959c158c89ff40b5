package com.pf.common.utility;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What is known of one HTTP request, for the connection history: where it went, its status and
 * how long connecting and reading took.
 */
public class HttpLogEntry {

    private static final AtomicInteger lastRequestId = new AtomicInteger();

    public final int id;
    public final Uri uri;
    public final String category;
    public final String name;
    public final int retries;
    public final int statusCode;
    public final long startTime;
    public final long connectMs;
    public final long streamingMs;
    public final long contentLength;
    public final int bufferSize;
    public final boolean streamed;

    public static int nextRequestId() {
        return lastRequestId.incrementAndGet();
    }

    private HttpLogEntry(Builder b) {
        id = b.id;
        uri = b.uri;
        category = b.category;
        name = b.name;
        retries = b.retries;
        statusCode = b.statusCode;
        startTime = b.startTime;
        connectMs = b.connectMs;
        streamingMs = b.streamingMs;
        contentLength = b.contentLength;
        bufferSize = b.bufferSize;
        streamed = b.streamed;
    }

    @Override
    public String toString() {
        return "#" + id + " " + category + " " + uri + " -> " + statusCode;
    }

    /**
     * Filled in as the request goes: {@link #start()} when it is sent, {@link #finish()} when the
     * status is in, {@link #markStreamed()} when the body has been read.
     */
    public static class Builder {
        private final int id;
        private Uri uri;
        private String category;
        private String name;
        private int retries;
        private int statusCode;
        private long startTime;
        private long connectMs;
        private long streamingMs;
        private long contentLength;
        private int bufferSize;
        private boolean streamed;
        /**
         * Milliseconds from start to the end of the body (or to now, while it is read).
         */
        public long durationMs;

        public Builder(int id) {
            this.id = id;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        /**
         * Also carries an error code of the request, when it failed before a status came.
         */
        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder start() {
            startTime = System.currentTimeMillis();
            return this;
        }

        public Builder finish() {
            connectMs = System.currentTimeMillis() - startTime;
            durationMs = connectMs;
            return this;
        }

        public Builder markStreamed() {
            streamed = true;
            durationMs = System.currentTimeMillis() - startTime;
            streamingMs = durationMs - connectMs;
            return this;
        }

        public HttpLogEntry build() {
            return new HttpLogEntry(this);
        }
    }
}
