/*
 * Static helpers for live-stream banner fragments: two read state from a fragment's view, and two
 * build a banner fragment through LiveFragmentFactory from a cover image, a promotion link and a
 * live-room link.
 */
package com.torletro.beautycircle.controller.livedebug;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;

import daltarex.pages.live.fragment.LiveFragmentFactory;

public final class LiveBannerHelper {

    public static boolean isPreviewCoverHidden(@Nullable Fragment fragment) {
        if (fragment != null && fragment.getView() != null) {
            View view = fragment.getView().findViewById(R.id.live_preview_cover);
            // True only when the cover view exists and is INVISIBLE; GONE, VISIBLE or a missing
            // view all give false.
            return view != null && view.getVisibility() == View.INVISIBLE;
        }
        return false;
    }

    public static long getVideoFrameTag(@Nullable Fragment fragment) {
        if (fragment == null || fragment.getView() == null) return 0L;

        View view = fragment.getView();
        // Any failure, such as a missing frame view, a null tag or a tag that isn't a Long, is
        // caught and reported as 0, the same as a missing fragment or view.
        try {
            View videoFrame = view.findViewById(R.id.video_frame);
            return (long) videoFrame.getTag();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static Fragment createBannerFragment(@Nullable Uri imageUri, @Nullable String promoImageUrl, boolean shouldShowPromotion) {
        // Uses the default promotion container id and keeps the cover shown.
        return createBannerFragment(imageUri, promoImageUrl, shouldShowPromotion, R.id.live_promotion_banner_fragment_container, false);
    }

    public static Fragment createBannerFragment(@Nullable Uri imageUri, @Nullable String promoImageUrl, boolean shouldShowPromotion, int fragmentContainerId, boolean shouldHideCover) {
        Uri promotionDeepLink = null;
        try {
            // If parsing throws, promotionDeepLink stays null and the fallback below is used
            // instead.
            promotionDeepLink = Uri.parse(promoImageUrl);
        } catch (Throwable ignored) {
        }

        if (promotionDeepLink == null) {
            // Fallback action built from the app scheme and the live schedule host string
            // resources.
            promotionDeepLink = new Uri.Builder()
                    .scheme(PfCommon.getContext().getString(R.string.bc_appscheme))
                    .authority(PfCommon.getContext().getString(R.string.bc_host_live_schedule))
                    .build();
        }

        return LiveFragmentFactory.create(LiveFragmentFactory.AudienceType.BANNER)
                .setRootId(fragmentContainerId)
                .setDefaultCover(imageUri)
                .setActionDefault(promotionDeepLink)
                .setActionLiveRoom(new Uri.Builder()
                        .scheme(PfCommon.getContext().getString(R.string.bc_appscheme))
                        .authority(PfCommon.getContext().getString(R.string.bc_host_live))
                        .build())
                .setShowPromotion(shouldShowPromotion)
                .setHideCover(shouldHideCover)
                .build();
    }
}
