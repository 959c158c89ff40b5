package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;

class FaceContourPatternClickListener extends MakeupMenuBottomToolbar.SubItemClickListener {
   /**
    * Also forwards the item sub type to the inner SubItemClickListener constructor.
    */
   FaceContourPatternClickListener(MakeupMenuBottomToolbar toolbar, BeautyMode beautyMode, ItemSubType type) {
      toolbar.super(beautyMode, type);
   }

   /**
    * Once the feature room is ready, logs the click to the all-features and the face click events.
    */
   @Override
   void onFeatureRoomReady() {
      (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern)).submit();
      (new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern)).send();
   }
}
