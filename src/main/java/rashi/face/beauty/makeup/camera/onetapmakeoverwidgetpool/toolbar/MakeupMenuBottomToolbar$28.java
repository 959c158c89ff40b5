package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$28 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$28(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to its toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Hat is logged only to the all-features report.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Hat).send();
    }
}
