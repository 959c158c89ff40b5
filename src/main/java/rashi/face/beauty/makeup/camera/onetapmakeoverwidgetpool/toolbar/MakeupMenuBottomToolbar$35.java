package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$35 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$35(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call ties this listener to the given toolbar and mode.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // SkinSmoothener feeds both reports; changing one value alone would split the counts.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).sendEvent();
    }
}
