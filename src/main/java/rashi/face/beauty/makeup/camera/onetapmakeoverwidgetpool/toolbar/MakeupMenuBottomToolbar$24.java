package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$24 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$24(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to its toolbar.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // EyeWear sends just the all-features event; it is not logged under the eye category.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeWear).send();
    }
}
