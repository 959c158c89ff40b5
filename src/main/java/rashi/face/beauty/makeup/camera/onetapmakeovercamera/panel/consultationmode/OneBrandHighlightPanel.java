package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;

/**
 * Face contour panel of a single brand limited to the highlight item subtype (the single-brand
 * twin of HighlightConsultationPanel). Page views are logged under the FaceHighlight feature.
 */
public final class OneBrandHighlightPanel extends LiveFaceContourPanel {

    SkuPanel.SkuEventListener skuListener = new TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }
}
