package com.torletro.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;

import com.torletro.beautycircle.BeautyCircleLogger;

/**
 * The developer settings page. Its image-loading switch is kept in the BeautyCircle preferences;
 * while it is set, post lists load no cover images.
 */
public class PageDeveloperFragment extends Fragment {

    private static final String PREF_KEY_DISABLE_IMAGE_LOADING = "PREF_KEY_DISABLE_IMAGE_LOADING";

    public static boolean isImageLoadingDisabled() {
        return BeautyCircleLogger.getInstance().getBoolean(PREF_KEY_DISABLE_IMAGE_LOADING, false);
    }
}
