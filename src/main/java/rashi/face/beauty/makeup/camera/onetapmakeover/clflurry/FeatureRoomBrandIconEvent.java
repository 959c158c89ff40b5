/*
 * Builds the YMK_Impression_FeatureRoom_Brand_Icon event with the brand id under "sku_guid", the
 * feature name and version "8".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomBrandIconEvent extends BaseEvent {
    public FeatureRoomBrandIconEvent(@Nullable String brandId, @NonNull  YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_FeatureRoom_Brand_Icon");
        Map<String, String> eventParams = new HashMap<>();
        // A null brandId is replaced with the fixed text here, so the sku_guid key is always
        // present.
        eventParams.put(("sku_guid"), brandId == null ? "Example Brand" : brandId);
        eventParams.put("FeatureName", eventFeature.getFeatureName());
        eventParams.put("ver", "8");
        addCommonParams(eventParams);
    }
}
