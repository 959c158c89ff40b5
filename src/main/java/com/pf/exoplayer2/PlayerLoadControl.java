/*
 * Builds a load control that buffers between 15 and 30 seconds of media. Playback begins once 2.5
 * seconds are buffered and resumes after a rebuffer once 5 seconds are buffered.
 */
package com.pf.exoplayer2;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;

public class PlayerLoadControl extends DefaultLoadControl {
  public static LoadControl createLoadControl() {
    final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
    builder.setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, BUFFER_FOR_PLAYBACK_MS,
      BUFFER_FOR_PLAYBACK_REBUFFER_MS);
    return builder.build();
  }

  private static final int MAX_BUFFER_MS = 30000;
  private static final int MIN_BUFFER_MS = 15000;
  private static final int BUFFER_FOR_PLAYBACK_MS = 2500;
  private static final int BUFFER_FOR_PLAYBACK_REBUFFER_MS = 5000;
}
