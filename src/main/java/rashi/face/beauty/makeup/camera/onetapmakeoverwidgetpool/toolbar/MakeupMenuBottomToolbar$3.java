package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$3 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$3(MakeupMenuBottomToolbar toolbar, BeautyMode mode, ItemSubType type) {
        // Unlike the mode-only listeners, this one also passes an ItemSubType to the enclosing
        // toolbar's listener constructor.
        toolbar.super(mode, type);
    }

    @Override
    void logClick() {
        // FaceHighlight is reported globally, then to the face category.
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.FaceHighlight).sendEvent();
    }
}
