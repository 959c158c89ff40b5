package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$25 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$25(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super supplies the enclosing toolbar instance.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // HairBand taps produce only the all-features event.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.HairBand).send();
    }
}
