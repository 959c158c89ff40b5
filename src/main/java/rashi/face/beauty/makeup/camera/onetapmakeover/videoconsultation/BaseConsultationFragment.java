/*
 * Declares the two callbacks that a consultation screen fragment must supply so that its host can
 * tell it to refresh or to release what it holds.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.support.v4.app.Fragment;

public abstract class BaseConsultationFragment extends Fragment {
    public abstract void onRefresh();

    public abstract void onRelease();
}
