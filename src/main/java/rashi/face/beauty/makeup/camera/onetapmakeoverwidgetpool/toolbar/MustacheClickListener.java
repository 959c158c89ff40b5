package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;

class MustacheClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
   MustacheClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
      toolbar.super(beautyMode);
   }

   /**
    * Besides the two click events, this feature also sends a feature room page view, so it logs
    * three events each time the room is ready.
    */
   @Override
   void onFeatureRoomReady() {
      (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache)).submit();
      (new FaceClicksEvent(YMKFeatures.EventFeature.Mustache)).send();
      (new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache)).send();
   }
}
