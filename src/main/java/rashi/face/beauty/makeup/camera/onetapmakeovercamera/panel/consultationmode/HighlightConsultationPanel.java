/*
 * Highlight face contour panel that reports the HIGHLIGHT item subtype to FaceContourLivePanel and
 * hands out a listener that logs a FaceHighlight page view when it closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;

public class HighlightConsultationPanel extends FaceContourLivePanel {


    SkuPanel.SkuEventListener skuListener = new HighlightEventListener(this);


    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }
}
