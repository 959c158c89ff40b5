package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$20 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$20(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super gives the inner listener its enclosing toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // TeethWhitener is logged only to the all-features report.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.TeethWhitener).send();
    }
}
