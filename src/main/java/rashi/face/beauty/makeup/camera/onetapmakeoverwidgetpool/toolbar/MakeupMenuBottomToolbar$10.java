package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$10 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$10(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super is required because SubItemClickListener is an inner class and needs an
        // enclosing toolbar instance.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Both events use EyeShadow, so the global and eye-category counts stay in step.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeShadow).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.EyeShadow).sendEvent();
    }
}
