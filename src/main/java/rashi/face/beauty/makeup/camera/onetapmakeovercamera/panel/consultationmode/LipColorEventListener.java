/*
 * Lipstick consultation panel listener, bound to that panel as the enclosing instance of
 * PanelEventListener, whose onClose sends just one LipColor feature room page view event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

//lip color event
class LipColorEventListener extends MultiBrandBasePanel.PanelEventListener {

    private final LipstickConsultationPanel panel;

    LipColorEventListener(LipstickConsultationPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
    }
}
