/*
 * Decides whether the applied makeup differs from the chosen look, using EventHelper's current
 * look name, look source and feature name. With no look, the "original" look or a makeup-cam
 * feature, any applied mode counts as a change. In all other cases the look's settings are
 * compared with the applied state mode by mode.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

public class EffectChangeHelper {

    private static final Iterable<BeautyMode> editModes = MakeupState.FEATURE_MODES;

    /**
     * FluentIterable.filter returns a lazy view, so the exclusion of reshaper modes and
     * FACE_ART_LAYER_2 is applied to supportedModes again on every iteration.
     */
    private static final Iterable<BeautyMode> makeupModes = FluentIterable.from(ApplyEffectCtrl.supportedModes)
            .filter(Predicates.not(Predicates.in(ApplyEffectCtrl.reshaperModes)))
            .filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))))
            ;

    public static boolean hasEffectChange(@NonNull MakeupState appliedState, boolean hasEffectLoader) {
        if (TextUtils.isEmpty(EventHelper.getLookName()) || "original".equals(EventHelper.getLookName()) || isMakeupCamSource(hasEffectLoader)) {
            return hasModeApplied(appliedState);
        }
        // Only modes the look sets are compared; a mode set only in the applied state does not
        // count. For example, if the look sets mode M, a missing M or an applied M that is not
        // isSame with the look's M returns true.
        MakeupState lookState = MakeupState.fromLook(EventHelper.getLookName(), null);
        for (BeautyMode mode : getModesForSource()) {
            if (lookState.hasSetting(mode)) {
                if (!appliedState.hasSetting(mode))
                    return true;

                MakeupState.MakeupItem applyColor = appliedState.getSettingFor(mode);
                MakeupState.MakeupItem lookColor = lookState.getSettingFor(mode);
                if (lookColor != null && !lookColor.isSame(applyColor))
                    return true;
            }
        }
        return false;
    }

    /**
     * True only when an effect loader exists, the look source is MAKEUP_CAM and a feature other
     * than "original" is named.
     */
    private static boolean isMakeupCamSource(boolean hasEffectLoader) {
        return hasEffectLoader &&
                EventHelper.getLookSource() ==  EventHelper.LookSource.MAKEUP_CAM &&
                !TextUtils.isEmpty(EventHelper.getFeatureName()) &&
                !"original".equals(EventHelper.getFeatureName());
    }

    private static boolean hasModeApplied(@NonNull MakeupState appliedState) {
        for (BeautyMode mode : getModesForSource()) {
            if (appliedState.hasSetting(mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The EDIT look source uses MakeupState.FEATURE_MODES; every other source uses the filtered
     * makeup modes.
     */
    private static Iterable<BeautyMode> getModesForSource() {
        return EventHelper.getLookSource() ==  EventHelper.LookSource.EDIT? editModes : makeupModes;
    }
}
