/*
 * Lookups by renderer index for a track type and its format support, and by renderer and group
 * index for a Format.
 */
package com.pf.exoplayer2.ui;

import com.google.android.exoplayer2.Format;

public interface TrackFormatProvider {
  int getTrackType(int rendererIndex);
  int getFormatSupport(int rendererIndex);
  Format getFormat(int rendererIndex, int groupIndex);
}
