/*
 * Wraps the HTTP source so that each socket timeout seen during a read widens the connect and read
 * timeouts used for later connections, up to 4000 ms over the configured values. read counts the
 * timeouts and rethrows, and makeConnection applies the widened values before delegating, so the
 * timeout count is state shared between the two.
 */
package com.pf.exoplayer2.datasource;

import android.util.Log;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RetryingPfHttpDataSource extends PfHttpDataSource {

    // Number of socket timeouts seen so far; widens the timeouts of later connections.
    private int timeoutCount;
    /**
     * These are the base values given at construction, and each cap sits 4000 ms above its base.
     */
    private final int connectTimeoutMs;
    private final int maxConnectTimeoutMs;
    private final int readTimeoutMs;
    private final int maxReadTimeoutMs;

    public RetryingPfHttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects, HttpDataSource.RequestProperties defaultRequestProperties) {
        super(userAgent, contentTypePredicate, listener, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        this.connectTimeoutMs = connectTimeoutMillis;
        this.maxConnectTimeoutMs = connectTimeoutMillis + 4000;
        this.readTimeoutMs = readTimeoutMillis;
        this.maxReadTimeoutMs = readTimeoutMillis + 4000;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            return super.read(buffer, offset, readLength);
        } catch (HttpDataSourceException exp) {
            // Only a timeout cause advances the count. Other failures are logged and rethrown
            // unchanged, and no exception is swallowed here.
            if (exp.getCause() instanceof SocketTimeoutException) {
                timeoutCount++;
                Log.d("PfHttpDataSource", exp.getMessage() + ", next connection timeoutMs:" + getNextConnectTimeoutMs() + ", next read timeoutMs: " + getNextReadTimeoutMs());
            }
            Log.d("PfHttpDataSource", "exception read: offset:" + offset + ", length:" + readLength);
            Log.d("PfHttpDataSource", "exception data:" + exp.dataSpec.toString());
            throw exp;
        }

    }


    @Override
    protected HttpURLConnection makeConnection(URL url, byte[] postBody, long position, long length, boolean allowGzip, boolean followRedirects) throws IOException {
        // Writes the inherited timeout fields before delegating, so each new connection takes the
        // values for the timeouts counted so far.
        connectTimeoutMillis = getNextConnectTimeoutMs();
        readTimeoutMillis = getNextReadTimeoutMs();
        return super.makeConnection(url, postBody, position, length, allowGzip, followRedirects);
    }

    private int getNextConnectTimeoutMs() {
        // Adds 2000 ms per timeout, capped from the third timeout on. With a base of 8000 ms,
        // counts 0, 1 and 2 give 8000, 10000 and 12000, and any higher count stays at the 12000
        // cap.
        return timeoutCount > 2 ? maxConnectTimeoutMs : (timeoutCount * 2000 + this.connectTimeoutMs);
    }

    private int getNextReadTimeoutMs() {
        return timeoutCount > 2 ? maxReadTimeoutMs : (timeoutCount * 2000 + this.readTimeoutMs);
    }
}
