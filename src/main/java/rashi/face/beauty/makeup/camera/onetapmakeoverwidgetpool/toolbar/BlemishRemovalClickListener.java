package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

/**
 * Logs blemish removal clicks to the all-features event and to the face clicks event.
 */
class BlemishRemovalClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
   BlemishRemovalClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
      // SubItemClickListener is an inner class, so the enclosing toolbar must be given through a
      // qualified super call.
      toolbar.super(beautyMode);
   }

   @Override
   void onFeatureRoomReady() {
      (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.BlemishRemoval)).submit();
      (new FaceClicksEvent(YMKFeatures.EventFeature.BlemishRemoval)).send();
   }
}
