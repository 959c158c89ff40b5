package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.common.utility.ViewChain;

/**
 * The busy indicator a screen shows while it works: a {@link BusySession} whose close ends it.
 * While it shows, only the given views stay touchable, and a cancelable one lets back end it.
 */
public interface BusyIndicator extends BusySession {

    void setTouchableViews(ViewChain views);

    void setCancelable(boolean cancelable);

    /** Back while it shows goes to the listener first (true: consumed). */
    void setOnBackPressedListener(ui.dialogs.OnBackPressedListener listener);
}
