package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

/**
 * Logs face art clicks to the all-features event and to the face clicks event.
 */
class FaceArtClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
   FaceArtClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
      toolbar.super(beautyMode);
   }

   /**
    * Runs once the feature room is ready, not at the moment of the click.
    */
   @Override
   void onFeatureRoomReady() {
      (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceArt)).submit();
      (new FaceClicksEvent(YMKFeatures.EventFeature.FaceArt)).send();
   }
}
