package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$21 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$21(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call ties this listener to the given toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Wig taps produce a single all-features event and nothing else.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Wig).send();
    }
}
