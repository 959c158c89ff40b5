/*
 * Keeps the current look, feature, origin, look source and camera type in static fields that event
 * classes in this package read through the package-private getters. setOriginalLook resets the
 * first four together. setFeatureName also pushes the name into EffectUtility, so the two stay in
 * step. createTryoutEvent builds a one-to-one or ordinary tryout event depending on whether a
 * video consultation is active. The state is process-wide and unsynchronized, so the last setter
 * wins.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.selfie.EffectUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

public class EventHelper {
    public enum CamType {
        MAKEUP("makeup"),
        SKINCARE("skincare"),
        HAIRCAM("haircam"),
        AI_TRANSFER_UPLOAD("ai_transfer_upload"),
        AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),
        PHOTO_MAKEUP("photo_makeup"),
        SHADE_FINDER_CAM("shadefinder_cam");

        /**
         * Lowercase label returned by getCamTypeName, which is not the same as the constant's
         * name().
         */
        private final String name;
        CamType(String name) {
            this.name = name;
        }
    }
    public enum LookSource {
        MAKEUP_CAM,
        EDIT
    }

    /**
     * Defaults until a setter runs: empty strings, EDIT as the look source and MAKEUP as the
     * camera type.
     */
    private static String featureName = "";
    private static String lookName = "";
    private static String origin = "";
    private static LookSource lookSource = LookSource.EDIT;
    private static CamType camType = CamType.MAKEUP;

    /**
     * setLookName turns "default_original_looks" into "original". setFeatureName goes last, so
     * EffectUtility is told only after the other fields hold their new values.
     */
    public static void setOriginalLook(boolean isFromEditPanel) {
        setLookName("default_original_looks");
        setOrigin("Original");
        setLookSource(isFromEditPanel? LookSource.EDIT: LookSource.MAKEUP_CAM);
        setFeatureName("original");
    }

    // === Feature Name ===
    public static void setFeatureName(String featureName) {
        EventHelper.featureName = featureName;
        // Passes the stored value on, so EffectUtility always sees the feature name last given
        // here.
        EffectUtility.setCurrentEffect(EventHelper.featureName);
    }

    static String getFeatureName() {
        return featureName;
    }
    // === End Feature Name ===

    // === Look Name ===
    public static void setLookName(String lookName) {
        // Null, empty and "default_original_looks" all become "original". For example, "" is
        // stored as "original", and "rose" is stored as is.
        if (TextUtils.isEmpty(lookName) || "default_original_looks".equals(lookName)) {
            EventHelper.lookName = "original";
        } else {
            EventHelper.lookName = lookName;
        }
    }

    public static String getLookName() {
        return lookName;
    }
    // === End Look Name ===

    // === Origin ===
    public static void setOrigin(String origin) {
        EventHelper.origin = origin;
    }

    static String getOrigin() {
        return origin;
    }
    // === End Origin ===

    // === Look Source ===
    public static void setLookSource(LookSource lookSource) {
        EventHelper.lookSource = lookSource;
    }

    static LookSource getLookSource() {
        return lookSource;
    }
    // === End Look Source ===

    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature,
                                                   YMKTryoutEvent.Page page,
                                                   LiveBaseFragment.ButtonController buttonController,
                                                   YMK1To1TryoutEvent.Operation operation) {
        // In a meeting, page is ignored. Otherwise buttonController and operation are ignored.
        if (VideoConsultationUtility.isInMeeting()) {
            return new YMK1To1TryoutEvent(feature, buttonController, operation);
        } else {
            return new YMKTryoutEvent(feature, page);
        }
    }

    public static void setCamType(CamType camType) {
        EventHelper.camType = camType;
    }

    public static CamType getCamType() {
        return camType;
    }

    static String getCamTypeName() {
        // For example, SHADE_FINDER_CAM gives "shadefinder_cam".
        return camType.name;
    }
}
