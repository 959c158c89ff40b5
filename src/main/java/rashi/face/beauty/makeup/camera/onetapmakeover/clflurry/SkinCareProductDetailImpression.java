/*
 * Sends a skin-care product detail impression with the feature's name, the product guid and
 * version "1"; featureName must not be null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCareProductDetailImpression extends BaseEvent {

    public SkinCareProductDetailImpression(SkinCareFeatureName featureName, String guid) {
        super("YMK_Impression_SkinCare_Product_Detail");
        final Map<String, String> params = new HashMap<>();
        params.put("FeatureName", featureName.getName());
        params.put("guid", guid);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
