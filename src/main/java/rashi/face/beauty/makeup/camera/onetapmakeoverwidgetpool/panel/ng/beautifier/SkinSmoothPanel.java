/*
 * Skin smoothing's slider panel. FeaturePanelBase reads and writes its intensity through the skin
 * smoothener value of MakeupState and applies it through the Stylist singleton's skinSmoother
 * state. It sends this feature's FeatureRoomPageView event when the SKU panel closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

public class SkinSmoothPanel extends FeaturePanelBase {

    @Override
    protected float getIntensity(final MakeupState makeupState) {
        // A missing state or a negative stored value reads as 0; for example, -1 gives 0 while 55
        // gives 55.
        return makeupState != null && makeupState.getSkinSmoothener() >= 0 ? makeupState.getSkinSmoothener() : 0;
    }

    @Override
    protected void setIntensity(final MakeupState makeupState, final int progress) {
        // Stores the slider progress as given, with no range check here.
        makeupState.setSkinSmoothener(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_SMOOTHER;
    }

    @Override
    void reportSkuClose() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.SkinSmoothener).send();
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget() {
        return Stylist.getInstance().skinSmoother;
    }
}
