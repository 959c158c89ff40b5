package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$22 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$22(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super supplies the enclosing toolbar instance.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // HairDye is logged only to the all-features report.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.HairDye).send();
    }
}
