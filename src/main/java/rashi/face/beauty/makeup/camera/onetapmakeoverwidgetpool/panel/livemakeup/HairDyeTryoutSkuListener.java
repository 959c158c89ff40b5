/*
 * SKU listener bound to the hair dye panel through panel.super(); closing the SKU panel does
 * nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

class HairDyeTryoutSkuListener extends AbstractLiveMakeupPanel.TryoutSkuListener {
    final HairDyePanel2 panel;

    HairDyeTryoutSkuListener(HairDyePanel2 panel) {
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onClose() {
    }
}
