package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$11 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$11(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to the given toolbar; the mode goes to the
        // inherited constructor.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // EyeEnlarger is sent to both reports; changing one without the other splits the counts.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeEnlarger).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.EyeEnlarger).sendEvent();
    }
}
