/*
 * Sends an eye color page-view event when the panel closes, as a panel event listener bound to the
 * EyeColorLivePanel passed in.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class EyeColorEventListener extends MultiBrandBasePanel.PanelEventListener {
    EyeColorEventListener(EyeColorLivePanel panel) {
        // Qualified super call: PanelEventListener is an inner class, so each listener is tied to
        // its enclosing panel.
        panel.super();
    }

    @Override
    public void onClose() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }
}
