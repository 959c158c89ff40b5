/*
 * Reports a brand download as a YMK_download_brand event. Callers build a BrandDownloadBuilder
 * with the feature and brand id, and its send creates the private event. That event fills in the
 * version, the brand, the feature key and the current country code, then adds the common
 * parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class BrandDownloadEvent extends BaseEvent {
    /**
     * Private, so BrandDownloadBuilder.send is the only way to create it, and every event carries
     * both fields the builder required.
     */
    private BrandDownloadEvent(@NonNull BrandDownloadBuilder brandDownloadEvent) {
        super("YMK_download_brand");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "2");
        params.put("brand", String.valueOf(brandDownloadEvent.brandId));
        params.put("feature", brandDownloadEvent.feature.getFeatureKey());
        params.put("app_country", RegionUtils.getCountryCode());
        addCommonParams(params);
    }

    public final static class BrandDownloadBuilder {
        @NonNull private final YMKFeatures.EventFeature feature;
        private final int brandId;

        public BrandDownloadBuilder(@NonNull YMKFeatures.EventFeature feature, int brandId) {
            this.feature = feature;
            this.brandId = brandId;
        }

        public void send() {
            new BrandDownloadEvent(this).send();
        }
    }
}
