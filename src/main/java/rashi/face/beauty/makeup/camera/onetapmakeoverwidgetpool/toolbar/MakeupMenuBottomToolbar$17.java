package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$17 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$17(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super is needed because SubItemClickListener depends on an enclosing toolbar
        // instance.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Both reports receive DoubleEyelid; keep the two feature values identical when editing.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.DoubleEyelid).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.DoubleEyelid).sendEvent();
    }
}
