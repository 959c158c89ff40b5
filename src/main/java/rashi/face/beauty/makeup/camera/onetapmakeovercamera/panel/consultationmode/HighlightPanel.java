/*
 * Highlight variant of the AI product panel. It reports the HIGHLIGHT item subtype and returns a
 * sku panel listener that reports the FaceHighlight feature when the panel closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;

public class HighlightPanel extends AIProductBasePanel {

    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Only onClose is overridden, to send a live-cam feature room page view for FaceHighlight.
     * Every other callback keeps SkuEventReporter's behavior.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanel.SkuEventReporter() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelListener;
    }
}
