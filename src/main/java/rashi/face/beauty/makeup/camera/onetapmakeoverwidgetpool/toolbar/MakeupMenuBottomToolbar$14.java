package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$14 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$14(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The listener cannot be built without an enclosing toolbar, hence the qualified super
        // call.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // The same RedEyeRemoval value feeds both events, so the two reports agree on this tap.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.RedEyeRemoval).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.RedEyeRemoval).sendEvent();
    }
}
