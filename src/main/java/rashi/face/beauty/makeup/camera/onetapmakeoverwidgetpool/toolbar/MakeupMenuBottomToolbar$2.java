package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$2 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$2(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // The qualified super call binds this listener to its toolbar and mode.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // NoseEnhance counts under the face category, so the global and face reports both receive
        // it.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.NoseEnhance).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.NoseEnhance).sendEvent();
    }
}
