package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$32 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$32(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super is required because the listener is an inner class of the toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Blush goes to both the global and face-category reports with the same value.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Blush).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.Blush).sendEvent();
    }
}
