/*
 * Skin toner panel listener, bound to that panel through the inner PanelEventListener constructor,
 * whose onClose sends one Foundation feature room page view event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

class FoundationEventListener extends MultiBrandBasePanel.PanelEventListener {

    private final SkinTonerConsultationPanel panel;

    FoundationEventListener(SkinTonerConsultationPanel panel) {
        // Qualified superclass constructor call, needed because PanelEventListener is an inner
        // class of MultiBrandBasePanel.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
		new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
	}
}
