package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$26 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$26(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call ties this listener to the given toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Necklace is logged only to the all-features report.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Necklace).send();
    }
}
