/*
 * Chooses what an HLS stream loads next from a fixed set of variants. getNextChunk hands the track
 * selection buffer and live-edge figures and reads the chosen variant back. It then finds the
 * segment by time or from the previous chunk, and fills a ChunkHolder with a playlist request, end
 * of stream, a key chunk or a media chunk. Key state carries across calls: onChunkLoadCompleted
 * stores a finished key chunk, and later media chunks take that key. Falling behind stores an
 * error for maybeThrowError, while excludePlaylist and getNextChunk together track a pending
 * failed playlist refresh.
 */
package com.pf.exoplayer2.hls;

import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.util.aa;
import com.google.android.exoplayer2.util.x;
import com.google.android.exoplayer2.util.z;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

class HlsChunkSource {
  private boolean sniffingEnabled;
  /**
   * Set by excludePlaylist when the failed playlist is currentPlaylistUrl. getNextChunk keeps it
   * only while it keeps requesting that same variant, and maybeThrowError then passes the URL to
   * the tracker's c.
   */
  private boolean loadingPlaylist;
  /**
   * Taken from the last playlist used; when false, the buffer and live-edge figures and the
   * restart position are measured from the previous chunk.
   */
  private boolean playlistIndependent;
  /**
   * Stored rather than thrown; maybeThrowError throws it until reset clears it.
   */
  private IOException playlistError;
  private com.google.android.exoplayer2.source.hls.playlist.b_2.a_2 currentPlaylistUrl;
  /**
   * Whatever the last completed key chunk's e returned, handed on to the next KeyChunk's
   * constructor.
   */
  private byte[] chunkData;
  /**
   * keyUri, encryptionKey, encryptionIvHex and encryptionIv change together, only in
   * setEncryptionKey and clearEncryptionKey.
   */
  @Nullable
  private Uri keyUri;
  @Nullable
  private byte[] encryptionKey;
  @Nullable
  private String encryptionIvHex;
  @Nullable
  private byte[] encryptionIv;
  /**
   * Starts unknown and is recomputed by updateLiveEdge from every playlist that getNextChunk uses.
   */
  private long liveEdgeTimeUs;

  private final HlsPlaylistTracker playlistTracker;
  private final com.google.android.exoplayer2.source.hls.playlist.b_2.a_2[] variants;
  private final com.google.android.exoplayer2.source.hls.e timestampProvider;
  private final com.google.android.exoplayer2.upstream.e mediaDataSource;
  private final com.google.android.exoplayer2.upstream.e encryptionDataSource;
  @NonNull
  private final List<Format> muxedCaptionFormats;
  @NonNull
  private final com.google.android.exoplayer2.source.hls.d extractorFactory;
  @NonNull
  private final TrackGroup trackGroup;
  @NonNull
  private com.google.android.exoplayer2.trackselection.e trackSelection;

  public HlsChunkSource(@NonNull final com.google.android.exoplayer2.source.hls.d extractorFactory,
                        @NonNull final HlsPlaylistTracker playlistTracker,
                        @NonNull final com.google.android.exoplayer2.source.hls.playlist.b_2.a_2[] variants,
                        @NonNull final com.google.android.exoplayer2.source.hls.c dataSourceEx,
                        @NonNull final com.google.android.exoplayer2.source.hls.e timestampProvider,
                        @NonNull final List<Format> muxedCaptionFormats) {
    this.extractorFactory = extractorFactory;
    this.playlistTracker = playlistTracker;
    this.variants = variants;
    this.timestampProvider = timestampProvider;
    this.muxedCaptionFormats = muxedCaptionFormats;
    liveEdgeTimeUs = -9223372036854775807L;
    final Format[] variantFormats = new Format[variants.length];
    final int[] initialTrackSelection = new int[variants.length];
    // Each variant becomes the track at its own index, so variant i, track i and selection entry i
    // all match.
    for (int i = 0; i < variants.length; i++) {
      variantFormats[i] = variants[i].b;
      initialTrackSelection[i] = i;
    }
    mediaDataSource = dataSourceEx.a(1);
    encryptionDataSource = dataSourceEx.a(3);
    trackGroup = new TrackGroup(variantFormats);
    trackSelection = new StickyTrackSelection(trackGroup, initialTrackSelection);
  }

  public void maybeThrowError() throws IOException {
    // A stored error wins; otherwise the tracker's c is called only while a failed refresh of
    // currentPlaylistUrl is pending.
    if (playlistError != null) {
      throw playlistError;
    } else if (currentPlaylistUrl != null && loadingPlaylist) {
      playlistTracker.c(currentPlaylistUrl);
    }
  }

  @NonNull
  public TrackGroup getTrackGroup() {
    return trackGroup;
  }

  public void setTrackSelection(@NonNull final com.google.android.exoplayer2.trackselection.e trackSelection) {
    this.trackSelection = trackSelection;
  }

  @NonNull
  public com.google.android.exoplayer2.trackselection.e getTrackSelection() {
    return trackSelection;
  }

  public void reset() {
    playlistError = null;
  }

  public void setSniffingEnabled(final boolean sniffingEnabled) {
    this.sniffingEnabled = sniffingEnabled;
  }

  /**
   * Sets at most one field of out and returns. Nothing here clears out, so stale fields from an
   * earlier call remain unless the caller clears it.
   */
  public void getNextChunk(
    @Nullable final HlsMediaChunk previous,
    final long playbackPositionUs,
    final long mediacodecLeftBufferedDurationUs,
    @NonNull final ChunkHolder out) {
    final int previousIndex;
    if (previous == null) {
      previousIndex = -1;
    } else {
      previousIndex = trackGroup.a(previous.c);
    }

    // The parameter is used as a position: buffered up to 12,000,000 us with playback at
    // 10,000,000 us gives 2,000,000 us buffered.
    long bufferedDurationUs = mediacodecLeftBufferedDurationUs - playbackPositionUs;
    long timeToLiveEdgeUs = liveEdgeOffset(playbackPositionUs);
    if (previous != null && !playlistIndependent) {
      // Measure from the start of the previous chunk.
      final long subtractedDurationUs = previous.c();
      // Clamped at zero: 2,000,000 us buffered less a previous.c() of 6,000,000 us gives 0, not
      // -4,000,000.
      bufferedDurationUs = Math.max(0, bufferedDurationUs - subtractedDurationUs);
      // An unknown live edge is left unknown rather than reduced.
      if (timeToLiveEdgeUs != -9223372036854775807L) {
        timeToLiveEdgeUs = Math.max(0, timeToLiveEdgeUs - subtractedDurationUs);
      }
    }

    // The selection receives the position, buffer and live-edge figures, and i() then gives the
    // index into variants.
    trackSelection.a(playbackPositionUs, bufferedDurationUs, timeToLiveEdgeUs);
    int selectedIndex = trackSelection.i();
    final boolean switchingTrack = previousIndex != selectedIndex;
    com.google.android.exoplayer2.source.hls.playlist.b_2.a_2 selectedVariant = variants[selectedIndex];
    // When the tracker's b is false for this variant, only a load of its playlist is requested on
    // this call.
    if (!playlistTracker.b(selectedVariant)) {
      out.playlistToLoad = selectedVariant;
      // The retry flag survives only if the same variant was already pending; asking for another
      // variant drops it.
      loadingPlaylist &= currentPlaylistUrl == selectedVariant;
      currentPlaylistUrl = selectedVariant;
      return;
    }

    com.google.android.exoplayer2.source.hls.playlist.c mediaPlaylist = playlistTracker.a(selectedVariant);

    // Both values follow the latest playlist of the chosen variant, which may differ from the
    // previous chunk's variant.
    playlistIndependent = mediaPlaylist.i;
    updateLiveEdge(mediaPlaylist);

    long startTimeUs = mediaPlaylist.c - playlistTracker.c();
    long chunkMediaSequence;
    // A first chunk or a variant switch searches the playlist by time; otherwise the sequence
    // comes straight from previous.e().
    if (previous == null || switchingTrack) {
      long targetPositionUs = mediacodecLeftBufferedDurationUs;
      // Without independent playlists, the search uses the previous chunk's f instead of the
      // buffered position.
      if (previous != null && !playlistIndependent) {
        targetPositionUs = previous.f;
      }
      // When j is false and the target is at or past n plus the start, the sequence is set one
      // past the last segment, which the segment-index check below turns into a playlist reload.
      if (!mediaPlaylist.j && targetPositionUs >= mediaPlaylist.n + startTimeUs) {
        // If the playlist is too old to contain the chunk, we need to refresh it.
        chunkMediaSequence = mediaPlaylist.f + mediaPlaylist.m.size();
      } else {
        boolean notUsed = !playlistTracker.e() || previous == null;
        // aa.a's result is added to f, so a result below zero yields a sequence below f, which is
        // handled next.
        chunkMediaSequence = mediaPlaylist.f + aa.a(mediaPlaylist.m, targetPositionUs - startTimeUs,
          true, notUsed);
        // Undoing the switch resets the index, variant, playlist and start time together, because
        // every later step reads all four.
        if (chunkMediaSequence < mediaPlaylist.f && previous != null) {
          // Fall back to the previously selected variant.
          final com.google.android.exoplayer2.source.hls.playlist.b_2.a_2 nowSelectVariant = variants[previousIndex];
          final com.google.android.exoplayer2.source.hls.playlist.c nowMediaPlaylist =
            playlistTracker.a(nowSelectVariant);
          final long nowStartTimeUs = nowMediaPlaylist.c - playlistTracker.c();
          final long nowChunkMediaSequence = previous.e();

          selectedIndex = previousIndex;
          selectedVariant = nowSelectVariant;
          mediaPlaylist = nowMediaPlaylist;
          startTimeUs = nowStartTimeUs;
          chunkMediaSequence = nowChunkMediaSequence;
        }
      }
    } else {
      chunkMediaSequence = previous.e();
    }

    // E.g. f = 100 with sequence 98: the error is stored for maybeThrowError and out stays empty.
    if (chunkMediaSequence < mediaPlaylist.f) {
      playlistError = new BehindLiveWindowException();
      return;
    }

    // E.g. f = 100 and sequence 103 give index 3; an index equal to the segment count means that
    // segment is not listed yet.
    final int segmentIndex = (int) (chunkMediaSequence - mediaPlaylist.f);
    if (segmentIndex >= mediaPlaylist.m.size()) {
      // With j set, running past the list ends the stream; otherwise the same variant's playlist
      // is requested again.
      if (mediaPlaylist.j) {
        out.endOfStream = true;
      } else { // Not yet published.
        out.playlistToLoad = selectedVariant;
        loadingPlaylist &= currentPlaylistUrl == selectedVariant;
        currentPlaylistUrl = selectedVariant;
      }
      return;
    }

    // A segment exists, so any pending retry of a playlist load is dropped.
    loadingPlaylist = false;
    currentPlaylistUrl = null;

    final com.google.android.exoplayer2.source.hls.playlist.c.a_2 segment = mediaPlaylist.m.get(segmentIndex);

    if (segment.f != null) {
      final Uri keyUri = z.a(mediaPlaylist.o, segment.f);
      // A key URI other than the stored one returns a key chunk instead. This segment's media
      // chunk follows on a later call, once onChunkLoadCompleted has stored the key.
      if (!keyUri.equals(this.keyUri)) {
        // Encryption is specified and the key has changed.
        out.chunk = createKeyChunk(keyUri, segment.g, selectedIndex,
          trackSelection.c(),
          trackSelection.d());
        return;
      }
      // Same key URI: when aa.a is false for the segment's g and the stored IV string,
      // setEncryptionKey reruns with the stored key to refresh the IV.
      if (!aa.a(segment.g, encryptionIvHex)) {
        setEncryptionKey(keyUri, segment.g, encryptionKey);
      }
    } else {
      // Clearing keyUri means the next encrypted segment requests its key again, even if its URI
      // is unchanged.
      clearEncryptionKey();
    }

    final com.google.android.exoplayer2.upstream.g initDataSpec;
    final com.google.android.exoplayer2.source.hls.playlist.c.a_2 initSegment = segment.b;
    if (initSegment != null) {
      final Uri initSegmentUri = z.a(mediaPlaylist.o, initSegment.a);
      initDataSpec = new com.google.android.exoplayer2.upstream.g(initSegmentUri, initSegment.h,
        initSegment.i, null);
    } else {
      initDataSpec = null;
    }

    // E.g. a start of 0 with e = 12,000,000 and c = 6,000,000 gives a chunk from 12,000,000 to
    // 18,000,000 us.
    startTimeUs += segment.e;
    final long endTimeUs = startTimeUs + segment.c;
    final int discontinuitySequence = mediaPlaylist.e + segment.d;

    final x timestampAdjuster = timestampProvider.a(discontinuitySequence);
    final Uri chunkUri = z.a(mediaPlaylist.o, segment.a);
    final com.google.android.exoplayer2.upstream.g dataSpec = new com.google.android.exoplayer2.upstream.g(chunkUri,
      segment.h, segment.i, null);
    // Carries the current key bytes and the 16-byte IV, both null for an unencrypted segment.
    out.chunk = new HlsMediaChunk(
      extractorFactory, mediaDataSource, dataSpec, initDataSpec, selectedVariant,
      muxedCaptionFormats, trackSelection.c(), trackSelection.d(), startTimeUs, endTimeUs,
      chunkMediaSequence, discontinuitySequence, segment.j, sniffingEnabled, timestampAdjuster,
      previous, mediaPlaylist.l, encryptionKey, encryptionIv);
  }

  public void onChunkLoadCompleted(com.google.android.exoplayer2.source.b.a_2 chunk) {
    // Only a key chunk changes state here. Its key bytes, IV string and a.a value become the
    // stored key, which later getNextChunk calls compare against segment key URIs.
    if (chunk instanceof KeyChunk) {
      final KeyChunk keyChunk = (KeyChunk) chunk;
      chunkData = keyChunk.e();
      setEncryptionKey(keyChunk.a.a, keyChunk.ivHex, keyChunk.getKeyData());
    }
  }

  public boolean onLoadError(com.google.android.exoplayer2.source.b.a_2 chunk, boolean cancelable,
                             IOException e) {
    // Only cancelable loads go to b_2.a, together with the selection, the chunk's index in it and
    // the error; all others return false.
    if (cancelable) {
      final com.google.android.exoplayer2.trackselection.e t = trackSelection;
      final int index = t.c(trackGroup.a(chunk.c));
      if (com.google.android.exoplayer2.source.b.b_2.a(t, index, e)) {
        return true;
      }
    }
    return false;
  }

  public boolean excludePlaylist(com.google.android.exoplayer2.source.hls.playlist.b_2.a_2 playlist,
                                 boolean forceExclusion) {
    final int trackIndex = trackGroup.a(playlist.b);
    // If the playlist's format is not in the group, or its track is not in the selection, true is
    // returned with no other change.
    if (trackIndex == -1) {
      return true;
    }

    final int selectIndex = trackSelection.c(trackIndex);
    if (selectIndex == -1) {
      return true;
    }

    // Marks a pending retry only when the failed playlist is the one that getNextChunk last asked
    // for.
    loadingPlaylist |= currentPlaylistUrl == playlist;
    return !forceExclusion || trackSelection.a(selectIndex, 60000);
  }

  /**
   * @param positionUs The current playback position in microseconds.
   * @return The offset of the live edge relative to {@code positionUs}, or
   * {@code -9223372036854775807L} if no live edge is known.
   */
  private long liveEdgeOffset(final long positionUs) {
    // E.g. a live edge of 30,000,000 and a position of 25,000,000 give 5,000,000 us.
    return liveEdgeTimeUs != -9223372036854775807L ? (liveEdgeTimeUs - positionUs) : -9223372036854775807L;
  }

  /**
   * Performs any required updates to the live edge timestamp.
   *
   * @param mediaPlaylist The last loaded playlist.
   */
  private void updateLiveEdge(com.google.android.exoplayer2.source.hls.playlist.c mediaPlaylist) {
    // Subtracts the same tracker c() that startTimeUs uses, keeping the edge comparable with chunk
    // positions.
    liveEdgeTimeUs = mediaPlaylist.j ? -9223372036854775807L : (mediaPlaylist.a() - playlistTracker.c());
  }

  private KeyChunk createKeyChunk(final Uri keyUri, final String iv,
                                  final int variantIndex, final int trackSelectionReason,
                                  final Object trackSelectionData) {
    final com.google.android.exoplayer2.upstream.g dataSpec = new com.google.android.exoplayer2.upstream.g(keyUri, 0, -1, null,
      1);
    // The format is that of the waiting variant, and chunkData from the previous key chunk is
    // passed on.
    return new KeyChunk(encryptionDataSource, dataSpec, variants[variantIndex].b,
      trackSelectionReason, trackSelectionData, chunkData, iv);
  }

  private void setEncryptionKey(final Uri keyUri, final String iv,
                                final byte[] secretKey) {
    String trimmedIv;
    // Only the prefix test uses aa.d(iv); the substring is cut from iv itself.
    if (aa.d(iv).startsWith("0x")) {
      trimmedIv = iv.substring(2);
    } else {
      trimmedIv = iv;
    }
    // An empty or non-hex string makes BigInteger throw NumberFormatException. Its byte array
    // drops leading zeros and may add a sign byte, so its length varies.
    byte[] ivData = new BigInteger(trimmedIv, 16).toByteArray();
    byte[] trimmedIvData = new byte[16];
    // The copy right-aligns into 16 bytes: 17 bytes give offset 1, dropping the first byte, while
    // 3 bytes give offset 0 and fill indices 13 to 15 after zeros.
    int offset = ivData.length > 16 ? ivData.length - 16 : 0;
    System.arraycopy(ivData, offset,
      trimmedIvData, trimmedIvData.length - ivData.length + offset, ivData.length - offset);
    this.keyUri = keyUri;
    encryptionKey = secretKey;
    encryptionIvHex = iv;
    encryptionIv = trimmedIvData;
  }

  private void clearEncryptionKey() {
    keyUri = null;
    encryptionKey = null;
    encryptionIvHex = null;
    encryptionIv = null;
  }

  /**
   * Keeps the selected track until it is blacklisted, then moves to the last track that is not.
   */
  private static final class StickyTrackSelection extends com.google.android.exoplayer2.trackselection.b_2 {
    private int selectedIndex;

    public StickyTrackSelection(TrackGroup trackGroup, int[] tracks) {
      super(trackGroup, tracks);
      selectedIndex = a(trackGroup.a(0));
    }

    @Override
    public void a(final long playbackPositionUs,
                  final long bufferedDurationUs, final long availableDurationUs) {
      final long nowTimeMillis = SystemClock.elapsedRealtime();
      // While the current track is not blacklisted nothing changes; the position and buffer
      // figures are never read.
      if (!b(selectedIndex, nowTimeMillis)) {
        return;
      }
      // Search from the last track down.
      for (int i = b - 1; i >= 0; i--) {
        if (!b(i, nowTimeMillis)) {
          selectedIndex = i;
          return;
        }
      }
      throw new IllegalStateException();
    }

    @Override
    public int b() {
      return selectedIndex;
    }

    @Override
    public int c() {
      // getNextChunk passes c() and d() as each chunk's reason and data, so this selection reports
      // 0 and null.
      return 0;
    }

    @Override
    @Nullable
    public Object d() {
      return null;
    }
  }

  /**
   * A {@link com.google.android.exoplayer2.source.b.c} for loading an encryption key.
   */
  private static final class KeyChunk extends com.google.android.exoplayer2.source.b.c {
    @NonNull
    public final String ivHex;

    @Nullable
    private byte[] keyData;

    public KeyChunk(com.google.android.exoplayer2.upstream.e dataSource, com.google.android.exoplayer2.upstream.g dataSpec,
                    Format format, int trackSelectionReason, Object trackSelectionData, byte[] data,
                    String ivHex) {
      super(dataSource, dataSpec, 3, format, trackSelectionReason, trackSelectionData,
        data);
      this.ivHex = ivHex;
    }

    @Override
    protected void a(final byte[] data, final int limit){
      // Only the first limit bytes are copied, so keyData holds exactly limit bytes whatever the
      // buffer's size.
      this.keyData = Arrays.copyOf(data, limit);
    }

    @Nullable
    public byte[] getKeyData() {
      return keyData;
    }
  }

  /** Holds information about the next chunk to load. */
  public static final class ChunkHolder {
    public com.google.android.exoplayer2.source.b.a_2 chunk;
    public boolean endOfStream;
    public com.google.android.exoplayer2.source.hls.playlist.b_2.a_2 playlistToLoad;

    public ChunkHolder() {
      clear();
    }

    public void clear() {
      chunk = null;
      endOfStream = false;
      playlistToLoad = null;
    }

  }
}
