package com.pf.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.c;
import com.google.android.exoplayer2.g;
import com.google.android.exoplayer2.video.f;
import com.google.android.exoplayer2.w_2;
import com.pf.exoplayer2.video.CustomVideoRenderer;

import java.util.ArrayList;

public class CustomRenderersFactory extends g {
  public CustomRenderersFactory(final Context context) {
    super(context);
  }

  @Override
  protected void a(
    final Context context,
    @Nullable final c<com.google.android.exoplayer2.drm.g> drmSessionManager,
    final long allowedVideoJoiningTimeMs, final Handler eventHandler,
    final f eventListener, final int maxDroppedFrameCountToNotify,
    final ArrayList<w_2> out) {
    // Built before the super call. It ends up in out only if out holds an instance of video.c;
    // otherwise it is discarded. It gets 50, not maxDroppedFrameCountToNotify.
    final CustomVideoRenderer r = new CustomVideoRenderer(context,
      com.google.android.exoplayer2.mediacodec.b_2.a, allowedVideoJoiningTimeMs,
      drmSessionManager, false, eventHandler, eventListener, 50);
    super.a(context, drmSessionManager, allowedVideoJoiningTimeMs, eventHandler,
      eventListener, maxDroppedFrameCountToNotify, out);
    // Only the first match is replaced, at the same index, so renderer order is kept.
    for (int i = 0; i < out.size(); ++i) {
      if (out.get(i) instanceof com.google.android.exoplayer2.video.c) {
        out.set(i, r);
        break;
      }
    }
  }
}
