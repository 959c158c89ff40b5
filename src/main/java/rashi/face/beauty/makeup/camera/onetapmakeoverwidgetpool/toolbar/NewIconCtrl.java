/*
 * Shows or hides "new" badges on toolbar buttons from boolean preferences, one per ButtonControl
 * entry. The constructor indexes every entry by view id and refreshes all badges; a click on a
 * registered button hides its badge and records false, so later refreshes keep it hidden.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.util.SparseArray;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public class NewIconCtrl {

    private final View view;

    /**
     * Holds a single entry, NONE, with preference key "none" and view id 0.
     */
    private enum ButtonControl {
        NONE {
            @Override
            protected String getPrefKey() {
                return "none";
            }

            @Override
            protected int getViewId() {
                return 0;
            }
        };

        protected abstract String getPrefKey();

        protected abstract int getViewId();

        protected void refreshBadge(final View view) {
            // A key never written reads as true, so a badge shows until dismissBadge stores false.
            final boolean available = PreferenceHelper.getBoolean(getPrefKey(), true);
            final View v = view.findViewById(getViewId());
            // A button absent from this layout is skipped.
            if (null != v) {
                setBadgeVisibility(v, available ? View.VISIBLE : View.INVISIBLE);
            }
        }

        protected void setBadgeVisibility(final View view, final int visibility) {
            view.findViewById(R.id.bottomToolBarNewIcon).findViewById(R.id.bottomToolBarNewIcon).setVisibility(visibility);
        }

        protected void dismissBadge(final View view) {
            setBadgeVisibility(view, View.INVISIBLE);
            PreferenceHelper.putBoolean(getPrefKey(), false);
        }
    }

    private final SparseArray<ButtonControl> buttonsById;

    public NewIconCtrl(final View view) {
        this.view = view;
        this.buttonsById = new SparseArray<ButtonControl>();
        // Entries with equal view ids would replace one another, and the later one is kept.
        for (final ButtonControl control : ButtonControl.values()) {
            buttonsById.put(control.getViewId(), control);
        }

        refreshAll();
    }

    public void refreshAll() {
        for (final ButtonControl control : ButtonControl.values()) {
            control.refreshBadge(view);
        }
    }

    public void onButtonClick(final View view) {
        if (null == view) {
            return;
        }
        if (null != buttonsById.get(view.getId())) {
            // The clicked view itself, not the root view, is passed to dismissBadge.
            buttonsById.get(view.getId()).dismissBadge(view);
        }
    }
}
