/*
 * Builds the capture event from the current look and feature names, an optional AI-transfer flag
 * and, under quick launch, a source param.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class CaptureEvent extends YMKApplyBaseEvent {

    public CaptureEvent(boolean isAiTransfer) {
        super("YMK_Capture");

        params = new HashMap<>();
        params.put("look_guid", EventHelper.getLookName());
        params.put("effect_guid", EventHelper.getFeatureName());
        // The "ai_transfer" key is added only when the flag is true; otherwise it is absent.
        if(isAiTransfer) {
            params.put("ai_transfer", yesNo(true));
        }

        if(QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            // Under quick launch, any source other than AI transfer, barcode scan and the
            // shade-finder camera is replaced by CM_GENERIC before it adds its params.
            if(currentSource != YMKApplyBaseEvent.Source.AI_TRANSFER &&
                    currentSource != YMKApplyBaseEvent.Source.BARCODE_SCAN &&
                    currentSource != YMKApplyBaseEvent.Source.SHADE_FINDER_CAM) {
                currentSource = YMKApplyBaseEvent.Source.CM_GENERIC;
            }
            currentSource.addSourceParam(params);
        }

        putFavoriteUse();

        // Set last so it overrides any "ver" written above.
        params.put("ver", "8");
    }

    /**
     * The feature is set only for the duration of the shared applyFeature call and is cleared to
     * null afterwards.
     */
    @SuppressWarnings("unused")
    public static void applyFeature(YMKFeatures.EventFeature feature, MakeupState.MakeupItem item, CaptureEvent captureEvent) {
        captureEvent.setFeature(feature);
        YMKApplyBaseEvent.applyFeature(feature, item, captureEvent);
        captureEvent.setFeature(null);
    }
}
