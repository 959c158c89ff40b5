package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$33 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$33(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to its toolbar and mode.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Foundation is logged twice; keep both feature values identical when editing.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Foundation).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.Foundation).sendEvent();
    }
}
