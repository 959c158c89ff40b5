package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

/**
 * Listener for the hair dye panel. Its onClose sends nothing.
 */
class HairDyeEventListener extends MultiBrandBasePanel.PanelEventListener {

    private final HairDyeConsultationPanel panel;

    HairDyeEventListener(HairDyeConsultationPanel panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
	}
}
