package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * Clicks on the features of the all-features menu.
 */
public final class YMKAllFeaturesClicksEvent {
    private YMKAllFeaturesClicksEvent() {
    }

    /**
     * Reports only the feature name under "FeatureName", like the eye and face click events.
     */
    public static final class FeatureClickEvent extends BaseEvent {
        public FeatureClickEvent(@NonNull YMKFeatures.EventFeature eventFeature) {
            super("YMK_All_Features_Clicks");
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("FeatureName", eventFeature.getFeatureName());
            addCommonParams(eventParams);
        }

        /** A click on one of the menu's promotions of other apps. */
        public FeatureClickEvent(@NonNull PromotionFeature promotionFeature) {
            super("YMK_All_Features_Clicks");
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("FeatureName", promotionFeature.getFeatureName());
            addCommonParams(eventParams);
        }

        public void submit() {
            send();
        }
    }

    /** The promotions of other apps in the all-features menu. */
    public enum PromotionFeature {
        COVER_GIRL("covergirl"),
        NAILS("nails"),
        FUN_CAM("funcam");

        private final String featureName;

        PromotionFeature(String featureName) {
            this.featureName = featureName;
        }

        public String getFeatureName() {
            return featureName;
        }
    }
}
