/*
 * Wraps a switchBtn view whose activated state is the on/off value. Each click passes the flipped
 * state to onToggled, which subclasses override, and then flips the view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public abstract class ToggleSwitchUnit {
    private View switchView;

    public ToggleSwitchUnit(View switchRootView) {
        switchView = switchRootView.findViewById(R.id.switchBtn);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onToggled runs before the view is updated, so inside it the view still reports
                // the old state.
                onToggled(!v.isActivated());
                switchView.setActivated(!v.isActivated());
            }
        });
    }

    public void setClickableState(boolean isClickable) {
        switchView.setClickable(isClickable);
    }

    public void setActivatedState(boolean isActivated) {
        switchView.setActivated(isActivated);
    }

    protected void onToggled(boolean isActivated) {
    }
}
