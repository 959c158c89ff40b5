package com.pf.exoplayer2.datasource;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A {@link HttpDataSource.BaseFactory} that produces {@link DefaultHttpDataSource} instances.
 */
public class PfHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    /**
     * Captured once and shared by every source this factory creates. Subclasses read these fields
     * directly to build their own source type.
     */
    protected final String userAgent;
    protected final TransferListener transferListener;
    protected final int connectTimeoutMillis;
    protected final int readTimeoutMillis;
    protected final boolean allowCrossProtocolRedirects;

    /**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     * @param connectTimeoutMillis The connection timeout, in milliseconds.
     * @param readTimeoutMillis The read timeout, in milliseconds.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP
     *     to HTTPS and vice versa) are enabled.
     */
    public PfHttpDataSourceFactory(String userAgent, TransferListener listener,
                                   int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.transferListener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // Each call builds a new source with no content-type check. The request properties come
        // from the base factory, so properties set on it reach every source.
        final DefaultHttpDataSource source = new DefaultHttpDataSource(userAgent, connectTimeoutMillis,
                readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        if (transferListener != null) {
            source.addTransferListener(transferListener);
        }
        return source;
    }
}
