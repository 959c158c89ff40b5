/*
 * Builds a click event with the SKU guid, the feature name and version "5", then passes the map to
 * addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class BrandIconEvent extends BaseEvent {
    public BrandIconEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_Click_LiveCam_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        // A null guid becomes the fixed label, so sku_guid is never null.
        if (skuGuid == null) skuGuid = "Studio Label";
        params.put("sku_guid", skuGuid);
        params.put("FeatureName", feature.getName());
        params.put("ver", "5");

        addCommonParams(params);
    }
}
