package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

/**
 * Dual SKU panel bound to one FaceContourPanel. It reports that panel's primarySkuUnit as the
 * primary SKU and sends the face contour pattern page view.
 */
class FaceContourPanel$21 extends EditingSessionPanel.DualSkuPanel {
    final FaceContourPanel owner;

    FaceContourPanel$21(FaceContourPanel faceContourPanel) {
        // The qualified super call ties this inner panel to the given FaceContourPanel instance.
        faceContourPanel.super();
        owner = faceContourPanel;
    }

    @Override
    public SkuUnit2 getPrimarySkuPanel() {
        return owner.primarySkuUnit;
    }

    @Override
    public void sendPageView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
