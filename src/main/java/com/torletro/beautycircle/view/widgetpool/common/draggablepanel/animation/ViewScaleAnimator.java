package com.torletro.beautycircle.view.widgetpool.common.draggablepanel.animation;

import android.view.View;

/**
 * Fades a dragged view with how far it was dragged sideways: at share 1 (a full width away) it is
 * clear, at share 0.1 almost solid.
 */
public final class ViewScaleAnimator {

    private ViewScaleAnimator() {
    }

    public static void applyScale(View view, float share) {
        view.setAlpha(Math.max(0f, Math.min(1f, 1f - share)));
    }
}
