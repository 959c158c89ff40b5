/*
 * Blemish removal's on/off panel. It supplies TogglePanel with the blemish removal flag of
 * MakeupState, the Stylist singleton's blemishRemoval state, the beauty mode and the page-view
 * event sent when the SKU panel closes. Its task info asks for the image, face data and preview,
 * and it hides the manual editing button.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.toggle;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

public class BlemishPanel extends TogglePanel {

    @Override
    protected void storeSwitchState(MakeupState makeupState, boolean switchChecked) {
        makeupState.setBlemishRemoval(switchChecked);
    }

    @Override
    boolean hasSwitchState(MakeupState makeupState) {
        // A null flag means the edit data has no value yet, which makes TogglePanel clear the
        // switch instead of restoring it.
        return makeupState != null && makeupState.getBlemishRemoval() != null;
    }

    @Override
    void restoreSwitchState(MakeupState makeupState) {
        applySwitch(makeupState.getBlemishRemoval());
    }

    @Override
    void clearSwitchState(MakeupState makeupState) {
        // Writes false to the data and to the widget, so the two agree.
        makeupState.setBlemishRemoval(false);
        applySwitch(false);
    }

    @Override
    void logFeatureUsed() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.BlemishRemoval).send();
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget() {
        return Stylist.getInstance().blemishRemoval;
    }

    @Override
    BeautifierTaskInfo buildTaskInfo() {
        return BeautifierTaskInfo.builder()
                .withImage()
                .withFaceData()
                .withPreview()
                .build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLEMISH_REMOVAL;
    }

    @Override
    protected int createTemplate() {
        // Used as the manual editing button's visibility; INVISIBLE hides the button but keeps its
        // space.
        return View.INVISIBLE;
    }
}
