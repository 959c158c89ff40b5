/*
 * A MediaCodec video renderer that adds nothing of its own: its one constructor passes every
 * argument unchanged to MediaCodecVideoRenderer, so decoding and rendering are those of the
 * library's renderer.
 */
package com.pf.exoplayer2.video;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * The video renderer that CustomRenderersFactory puts in place of the default one.
 */
public class CustomVideoRenderer extends MediaCodecVideoRenderer {
    public CustomVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                               long allowedJoiningTimeMs, boolean enableDecoderFallback,
                               @Nullable Handler eventHandler,
                               @Nullable VideoRendererEventListener eventListener,
                               int maxDroppedFramesToNotify) {
        // The handler and the listener may be null, as their annotations mark; the other arguments
        // keep the meaning the library gives them.
        super(context, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler,
                eventListener, maxDroppedFramesToNotify);
    }
}
