/*
 * Supplies RetryingPfHttpDataSource instances built from the user agent, timeouts, redirect flag
 * and listener held by the parent factory, and passes through the request properties it is handed.
 */
package com.pf.exoplayer2.datasource;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class RetryingPfHttpDataSourceFactory extends PfHttpDataSourceFactory {

    public RetryingPfHttpDataSourceFactory(String userAgent,
                                           TransferListener listener, int connectTimeoutMillis,
                                           int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        super(userAgent, listener, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects);
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // No content type predicate is given. The listener goes to the constructor instead of
        // being added after creation, as the parent factory does.
        return new RetryingPfHttpDataSource(userAgent, /* contentTypePredicate= */ null, transferListener,
                connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
    }
}
