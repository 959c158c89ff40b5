package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$13 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$13(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super supplies the enclosing toolbar that the inner listener class requires.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // EyeBagRemoval goes to the all-features report first, then to the eye-category report.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeBagRemoval).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.EyeBagRemoval).sendEvent();
    }
}
