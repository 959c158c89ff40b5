package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;

/**
 * Eye feature, so the click goes to the eye clicks event rather than the face clicks event.
 */
class EyelashesClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
   EyelashesClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode) {
      toolbar.super(beautyMode);
   }

   @Override
   void onFeatureRoomReady() {
      (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes)).submit();
      (new EyeClicksEvent(YMKFeatures.EventFeature.Eyelashes)).send();
   }
}
