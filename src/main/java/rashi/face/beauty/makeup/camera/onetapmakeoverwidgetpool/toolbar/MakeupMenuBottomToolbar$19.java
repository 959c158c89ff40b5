package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$19 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$19(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super supplies the enclosing toolbar that the inner listener needs.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Only the all-features event is logged for LipColor; no category event follows.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.LipColor).send();
    }
}
