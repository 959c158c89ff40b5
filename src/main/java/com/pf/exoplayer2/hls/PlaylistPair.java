/*
 * Holds a multivariant playlist and an optional media playlist in final fields. The
 * package-private constructor means only this package creates pairs, and mediaPlaylist may be
 * null.
 */
package com.pf.exoplayer2.hls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class PlaylistPair {
  @NonNull
  public final com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist masterPlaylist;
  @Nullable
  public final com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist mediaPlaylist;

  PlaylistPair(@NonNull final com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist masterPlaylist,
    @Nullable final com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist mediaPlaylist) {
    this.masterPlaylist = masterPlaylist;
    this.mediaPlaylist = mediaPlaylist;
  }
}
