/*
 * Sends a face contour pattern page-view event when the panel closes, as a panel event listener
 * bound to the FaceContourLivePanel passed in.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class FaceContourEventListener extends MultiBrandBasePanel.PanelEventListener {
    FaceContourEventListener(FaceContourLivePanel panel) {
        panel.super();
    }

    @Override
    public void onClose(){
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
