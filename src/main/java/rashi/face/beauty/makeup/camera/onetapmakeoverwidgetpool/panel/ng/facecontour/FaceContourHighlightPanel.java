/*
 * Highlight variant of the face contour panel: it limits the SKU controller to the highlight and
 * highlight-contour subtypes, reports HIGHLIGHT as its subtype, and gives the SKU panel a listener
 * that names skuController as the primary SKU panel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

public class FaceContourHighlightPanel extends FaceContourPanel {
    private final SkuPanel.SkuEventListener skuPanelListener2 = new EditingSessionPanel.DualSkuPanel() {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuController;
        }

        @Override
        public void onClose() {
            // Closing the SKU panel sends a FaceHighlight page-view event.
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    protected SkuUnit2.Builder createSkuController() {
        // Adds the subtype filter on top of the superclass's builder settings instead of building
        // a new controller.
        return super.createSkuController().setItemSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelListener2;
    }
}
