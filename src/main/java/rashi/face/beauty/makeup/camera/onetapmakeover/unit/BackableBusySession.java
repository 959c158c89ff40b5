package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import ui.dialogs.BackPressedHandler;

/**
 * A busy indicator that hands the back key to a handler while it shows (the camera keeps its back
 * button working during a download).
 */
public interface BackableBusySession extends BusyIndicator {

    void setBackPressedHandler(BackPressedHandler handler);
}
