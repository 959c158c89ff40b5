/*
 * Shine removal's slider panel. FeaturePanelBase reads and writes its intensity through the shine
 * removal value of MakeupState and applies it through the Stylist singleton's shineRemoval state.
 * It sends this feature's FeatureRoomPageView event when the SKU panel closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

public class ShineRemovalPanel extends FeaturePanelBase {

    @Override
    protected float getIntensity(final MakeupState makeupState) {
        // A missing state or a negative stored value reads as 0; for example, -1 gives 0 while 40
        // gives 40.
        return makeupState != null && makeupState.getShineRemoval() >= 0 ? makeupState.getShineRemoval() : 0;
    }

    @Override
    protected void setIntensity(final MakeupState makeupState, final int progress) {
        // Stores the slider progress as given, with no range check here.
        makeupState.setShineRemoval(progress);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SHINE_REMOVAL;
    }

    @Override
    void reportSkuClose() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.ShineRemoval).send();
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget() {
        return Stylist.getInstance().shineRemoval;
    }
}
