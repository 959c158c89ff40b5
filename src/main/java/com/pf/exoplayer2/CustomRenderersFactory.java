/*
 * Keeps the default renderer set but puts a custom video renderer in place of the first MediaCodec
 * video renderer. The custom renderer is built from the same selector, fallback flag, handler,
 * listener and joining time.
 */
package com.pf.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.pf.exoplayer2.video.CustomVideoRenderer;

import java.util.ArrayList;

public class CustomRenderersFactory extends DefaultRenderersFactory {
  public CustomRenderersFactory(final Context context) {
    super(context);
  }

  @Override
  protected void buildVideoRenderers(
    final Context context, final int extensionRendererMode,
    final MediaCodecSelector mediaCodecSelector, final boolean enableDecoderFallback,
    final Handler eventHandler, final VideoRendererEventListener eventListener,
    final long allowedVideoJoiningTimeMs, final ArrayList<Renderer> out) {
    // Built before the super call. It ends up in out only if out holds a MediaCodecVideoRenderer;
    // otherwise it is discarded. It gets 50 as its dropped-frame count to notify.
    final CustomVideoRenderer r = new CustomVideoRenderer(context,
      mediaCodecSelector, allowedVideoJoiningTimeMs,
      enableDecoderFallback, eventHandler, eventListener, 50);
    // The superclass fills out first; renderers that are not MediaCodecVideoRenderer instances
    // stay exactly as it built them.
    super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
      eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    // Replacing in place keeps the renderer order in out, and the break limits the swap to the
    // first match.
    for (int i = 0; i < out.size(); ++i) {
      if (out.get(i) instanceof MediaCodecVideoRenderer) {
        out.set(i, r);
        break;
      }
    }
  }
}
