/*
 * Highlight panel listener, bound to that panel as the enclosing instance of PanelEventListener,
 * whose onClose sends just one FaceHighlight feature room page view event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class HighlightEventListener extends MultiBrandBasePanel.PanelEventListener {

    private final HighlightConsultationPanel panel;

    HighlightEventListener(HighlightConsultationPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
		new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
