package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Plain stand-in for the discover page's ad banner: ad services are not rebuilt here, so no ad is
 * requested and the container stays hidden. It keeps the life-cycle calls its caller makes.
 */
public final class DFPAdUtility {

    public enum DFPAdUnitId {
        MAIN
    }

    private final DFPAdUnitId unitId;
    private boolean active;
    private boolean paused;

    private DFPAdUtility(DFPAdUnitId unitId) {
        this.unitId = unitId;
    }

    public static DFPAdUtility create(DFPAdUnitId unitId, ViewGroup container, Activity activity) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        return new DFPAdUtility(unitId);
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void destroy(ViewGroup container) {
        active = false;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
