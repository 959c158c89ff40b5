package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$15 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$15(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super attaches this inner listener to the toolbar passed in.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // Eyebrows counts under the eye category too, so it is logged to both reports.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyebrows).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.Eyebrows).sendEvent();
    }
}
