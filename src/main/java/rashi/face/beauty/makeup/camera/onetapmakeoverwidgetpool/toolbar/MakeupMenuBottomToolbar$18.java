package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$18 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$18(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to its toolbar and mode.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // EyeSparkle is reported globally and to the eye category with one shared value.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeSparkle).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.EyeSparkle).sendEvent();
    }
}
