package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$16 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$16(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call gives the inner listener its enclosing toolbar and mode.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // EyeColor is logged twice, once globally and once per eye category, with the same value.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeColor).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.EyeColor).sendEvent();
    }
}
