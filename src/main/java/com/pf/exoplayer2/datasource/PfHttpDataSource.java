/*
 * An ExoPlayer HttpDataSource that opens one HttpURLConnection per open call, checks its status
 * code and content type, and then serves read calls from the connection's stream until the
 * expected byte count or the stream's end. open records the DataSpec and resets the counters,
 * connect builds the connection (following redirects by hand when they may cross protocols), and
 * close tears down the stream and the connection. The connection field is shared by getUri,
 * getResponseCode and getResponseHeaders, which report null, -1 or an empty map once it is gone.
 * Calls follow the order open, read, close, and listeners hear of each step.
 */
package com.pf.exoplayer2.datasource;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP source over HttpURLConnection. Subclasses may change {@link #connectTimeoutMillis} and
 * {@link #readTimeoutMillis} between connections, and each connection is made by
 * {@link #makeConnection}, which they may override.
 */
public class PfHttpDataSource extends BaseDataSource implements HttpDataSource {

    /**
     * Bound of the manual redirect loop in connect: the first request plus up to 20 redirects, 21
     * requests in all, before it gives up.
     */
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    @Nullable
    private final Predicate<String> contentTypePredicate;
    private final boolean allowCrossProtocolRedirects;
    @Nullable
    private final RequestProperties defaultRequestProperties;
    /**
     * Properties set through setRequestProperty; makeConnection applies them after the defaults,
     * so a name set here overrides the same name in defaultRequestProperties.
     */
    private final RequestProperties requestProperties = new RequestProperties();

    /**
     * Read by every makeConnection, so a new value applies to the next connection, including each
     * hop of a redirect chain.
     */
    protected int connectTimeoutMillis;
    protected int readTimeoutMillis;

    @Nullable
    private DataSpec dataSpec;
    @Nullable
    private HttpURLConnection connection;
    @Nullable
    private InputStream inputStream;
    private boolean opened;
    private int responseCode = -1;
    /**
     * Bytes the caller may read after open, or C.LENGTH_UNSET when unknown; read stops at this
     * count even if the stream holds more.
     */
    private long bytesToRead;
    private long bytesRead;

    public PfHttpDataSource(String userAgent, @Nullable Predicate<String> contentTypePredicate,
                            @Nullable TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis,
                            boolean allowCrossProtocolRedirects, @Nullable RequestProperties defaultRequestProperties) {
        // Marks the source as a network source for its transfer listeners.
        super(/* isNetwork= */ true);
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
        if (listener != null) {
            addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        // Listeners hear of the start before connecting; transferStarted follows only when open
        // succeeds, and only then does close report transferEnded.
        transferInitializing(dataSpec);

        final String responseMessage;
        try {
            connection = connect(dataSpec);
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException("Unable to connect", e, dataSpec,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
        }

        // Any status outside 2xx fails open; the headers are taken before the connection is
        // dropped, because they are read from it, and the exception carries an empty body.
        if (responseCode < 200 || responseCode > 299) {
            final Map<String, List<String>> headers = connection.getHeaderFields();
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, responseMessage, null, headers, dataSpec, new byte[0]);
        }

        final String contentType = connection.getContentType();
        // With no predicate every content type passes.
        if (contentTypePredicate != null && !contentTypePredicate.apply(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A server that ignores the range answers 200 from the start, so the head is skipped here.
        final long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // Content-Encoding decides whether the stream is wrapped in a GZIPInputStream below and
        // whether Content-Length can be used.
        final boolean gzip = "gzip".equalsIgnoreCase(connection.getContentEncoding());
        if (dataSpec.length != C.LENGTH_UNSET) {
            // A requested length wins over any header.
            bytesToRead = dataSpec.length;
        } else {
            // Content-Length counts compressed bytes for a gzip body, so the decoded length is
            // left unknown.
            final long contentLength = gzip ? C.LENGTH_UNSET : connection.getContentLengthLong();
            // Example: a 200 reply to a request at position 1000 with Content-Length 5000 gives
            // 5000 - 1000 = 4000 bytes after the skip; a 206 reply skips nothing, so its
            // Content-Length is used as is.
            bytesToRead = contentLength != C.LENGTH_UNSET ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        try {
            inputStream = connection.getInputStream();
            if (gzip) {
                inputStream = new GZIPInputStream(inputStream);
            }
            long skipped = 0;
            // InputStream.skip may skip fewer bytes than asked, so it loops; a return of 0 or less
            // is taken as the stream ending early.
            while (skipped < bytesToSkip) {
                final long n = inputStream.skip(bytesToSkip - skipped);
                if (n <= 0) {
                    throw new IOException("Unexpected end of stream while skipping");
                }
                skipped += n;
            }
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    HttpDataSourceException.TYPE_OPEN);
        }

        opened = true;
        transferStarted(dataSpec);
        return bytesToRead;
    }

    /**
     * Follows redirects itself when they may cross between http and https, which HttpURLConnection
     * does not do.
     */
    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        final boolean allowGzip = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP);
        URL url = new URL(dataSpec.uri.toString());
        if (!allowCrossProtocolRedirects) {
            // Without cross-protocol redirects, HttpURLConnection follows redirects itself
            // (followRedirects is true).
            return makeConnection(url, dataSpec.httpBody, dataSpec.position, dataSpec.length, allowGzip, true);
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            // Each hop repeats the same body, range and gzip flag on the new URL, with automatic
            // following off so that a 3xx reply comes back here.
            final HttpURLConnection c = makeConnection(url, dataSpec.httpBody, dataSpec.position, dataSpec.length, allowGzip, false);
            final int code;
            final String location;
            try {
                code = c.getResponseCode();
                location = c.getHeaderField("Location");
            } catch (IOException e) {
                c.disconnect();
                throw e;
            }
            // A status outside 300 to 308, or a 3xx without Location, ends the chain; that
            // connection is returned still connected for open to read.
            if (code < 300 || code > 308 || location == null) {
                return c;
            }
            c.disconnect();
            // Location is resolved against the current URL, so a relative path such as /next keeps
            // the current scheme and host.
            url = new URL(url, location);
        }
        throw new IOException("Too many redirects: " + MAX_REDIRECTS);
    }

    /**
     * Opens, configures and connects one HttpURLConnection; with a body it becomes a POST whose
     * body is written before it returns, otherwise the method stays the default GET.
     */
    protected HttpURLConnection makeConnection(URL url, @Nullable byte[] postBody, long position, long length,
                                               boolean allowGzip, boolean followRedirects) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(connectTimeoutMillis);
        c.setReadTimeout(readTimeoutMillis);
        final Map<String, String> properties = new HashMap<>();
        if (defaultRequestProperties != null) {
            properties.putAll(defaultRequestProperties.getSnapshot());
        }
        properties.putAll(requestProperties.getSnapshot());
        for (Map.Entry<String, String> property : properties.entrySet()) {
            c.setRequestProperty(property.getKey(), property.getValue());
        }
        // Range is sent only for a non-zero start or a set length: position 100 with length 50
        // gives bytes=100-149, and position 100 with no length gives bytes=100-.
        if (position != 0 || length != C.LENGTH_UNSET) {
            String range = "bytes=" + position + "-";
            if (length != C.LENGTH_UNSET) {
                range += position + length - 1;
            }
            c.setRequestProperty("Range", range);
        }
        // User-Agent, Accept-Encoding and Range are set after the stored properties, so they
        // replace any property of the same name.
        c.setRequestProperty("User-Agent", userAgent);
        c.setRequestProperty("Accept-Encoding", allowGzip ? "gzip" : "identity");
        c.setInstanceFollowRedirects(followRedirects);
        c.setDoOutput(postBody != null);
        if (postBody != null) {
            c.setRequestMethod("POST");
            // Fixed-length streaming sends the body without buffering it and takes Content-Length
            // from postBody.length.
            c.setFixedLengthStreamingMode(postBody.length);
            c.connect();
            try (OutputStream out = c.getOutputStream()) {
                out.write(postBody);
            }
        } else {
            c.connect();
        }
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // A zero-length request returns 0 before any end-of-input check.
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            final long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // Example: bytesToRead 4000 and bytesRead 3900 cap a 1024-byte request at 100, and the
            // next call returns C.RESULT_END_OF_INPUT; the cast cannot overflow because the
            // minimum is at most readLength.
            readLength = (int) Math.min(readLength, remaining);
        }
        final int read;
        try {
            read = inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    HttpDataSourceException.TYPE_READ);
        }
        // The stream's -1 maps to C.RESULT_END_OF_INPUT, even when fewer than bytesToRead bytes
        // have arrived.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    HttpDataSourceException.TYPE_CLOSE);
        } finally {
            // The stream and the connection are cleared even when closing the stream throws, and
            // transferEnded is sent once per successful open.
            inputStream = null;
            closeConnectionQuietly();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    /**
     * Does nothing when no connection is held, so it may be called more than once.
     */
    private void closeConnectionQuietly() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        // The URL of the connection kept by open, which after the manual redirect loop is the last
        // hop's.
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public int getResponseCode() {
        return connection == null || responseCode <= 0 ? -1 : responseCode;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) {
            return Collections.emptyMap();
        }
        // Copied because the map from getHeaderFields cannot be changed, and the null key must
        // come out.
        final Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
        // HttpURLConnection files the status line under a null key.
        headers.remove(null);
        return headers;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        // Takes effect on the next connection, since makeConnection reads the properties when it
        // opens one.
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }
}
