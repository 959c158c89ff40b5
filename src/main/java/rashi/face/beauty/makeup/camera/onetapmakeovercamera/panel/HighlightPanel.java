/*
 * Specializes the face-contour panel for highlighting: its SKU unit uses the HIGHLIGHT supported
 * mode and accepts highlight and highlight-contour items, and closing the SKU panel reports a
 * face-highlight page view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;

public class HighlightPanel extends CameraFaceContourPanel {

    /**
     * Each close of the SKU panel sends one FaceHighlight page-view event; getSkuPanelMode returns
     * this listener.
     */
    SkuPanel.SkuEventListener skuListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    SkuUnit.Builder createSkuUnitBuilder(MakeupTemplate template) {
        // Accepts both HIGHLIGHT and HIGHLIGHT_CONTOUR items, while getItemSubType reports only
        // HIGHLIGHT.
        return super.createSkuUnitBuilder(template)
                .setSupportedMode(SupportedMode.HIGHLIGHT)
                .setItemSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }
}
