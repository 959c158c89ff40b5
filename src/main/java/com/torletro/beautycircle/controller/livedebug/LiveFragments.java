/*
 * Builds an auto-playing embedded live player fragment from a live info response, choosing the
 * stream URL and deriving its content type from that URL.
 */
package com.torletro.beautycircle.controller.livedebug;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Util;

import ycl.daltarex.model.Live;
import ycl.daltarex.pages.live.LiveRoomInfo;
import daltarex.pages.live.fragment.LiveFragmentFactory;

public class LiveFragments {

    /**
     * Prefers pullUrlSecure and falls back to pullUrl; for example, an empty secure URL gives
     * pullUrl. The plain pullUrl is always passed as the fallback URL, ExoPlayer infers the
     * content type from the chosen URL, and containerId becomes the fragment's root id.
     */
    public static Fragment createLiveFragment(Live.GetLiveInfoResponse detail, int containerId) {

        String fullLiveUrl;
        if (TextUtils.isEmpty(detail.pullUrlSecure)) {
            fullLiveUrl = detail.pullUrl;
        } else {
            fullLiveUrl = detail.pullUrlSecure;
        }

        Fragment fragment = LiveFragmentFactory.create(LiveFragmentFactory.AudienceType.EMBEDDED)
                .setRootId(containerId)
                .setLiveRoomInfo(new LiveRoomInfo.LiveRoomInfoBuilder()
                        .setLive(detail)
                        .setContentFallbackUrl(detail.pullUrl)
                        .setContentUrl(fullLiveUrl)
                        .setContentType(Util.inferContentType(fullLiveUrl))
                        .build())
                .setAutoPlay(true)
                .build();

        return fragment;
    }

}
