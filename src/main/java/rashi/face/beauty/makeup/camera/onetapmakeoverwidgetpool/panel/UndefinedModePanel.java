package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The editor's panel while no feature is picked: the photo with the compare and manual buttons.
 * The stylist stays out of any beauty mode (every image state change resets it).
 */
public class UndefinedModePanel extends EditingSessionPanel {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_undefined_mode, container, false);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }
}
