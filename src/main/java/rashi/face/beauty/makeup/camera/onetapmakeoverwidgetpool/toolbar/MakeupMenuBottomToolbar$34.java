package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$34 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$34(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        // toolbar.super supplies the enclosing toolbar that the inner listener requires.
        toolbar.super(mode);
    }

    @Override
    void logClick() {
        // ShineRemoval is reported globally, then under the face category.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.ShineRemoval).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.ShineRemoval).sendEvent();
    }
}
