/*
 * Builds HLS media sources from a DataSource.Factory the caller supplies: each createMediaSource
 * call makes a fresh HlsMediaSource.Factory over that data source factory and turns the uri into a
 * MediaItem.
 */
package com.pf.exoplayer2.hls;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Media sources for HLS streams.
 */
public final class MediaSourceFactories {
    private MediaSourceFactories() {
    }

    public static final class Builder {
        private final DataSource.Factory dataSourceFactory;

        /** Playlists, keys and segments are all read through dataSourceFactory. */
        public Builder(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            // A new factory per call, so no settings carry over between sources, and the library's
            // defaults apply.
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
