/*
 * Contour panel set to the highlight sub-type; each time it resumes, it sends a face-highlight
 * page view event after the base resume.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

public class HighlightPanel extends ContourEffectPanel {
    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public void onResume() {
        super.onResume();
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
