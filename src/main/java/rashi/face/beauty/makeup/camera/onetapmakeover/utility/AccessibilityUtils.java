/*
 * Wraps Android accessibility calls on views so that a null view or a finished activity gives a
 * silent no-op instead of an error. It also maps makeup feature modes to spoken descriptions from
 * string resources. Whether accessibility is on is kept in two static fields that the first query
 * fills and later queries reuse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.SkuBeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class AccessibilityUtils {
    private static boolean enabled;
    private static boolean checked;

    public static void setTraversalBefore(View view, int anchor) {
        // Traversal-order setters exist only from API 22 (LOLLIPOP_MR1), so on older devices, or
        // for a null view, nothing happens.
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setAccessibilityTraversalBefore(anchor);
        }

    }

    public static String getFeatureDescription(SkuBeautyMode.FeatureMode mode) {
        // Resources come from the shared PfCommon context rather than a caller-supplied one, so
        // callers need no context of their own.
        Resources res = PfCommon.getContext().getResources();
        switch(mode) {
            case BLUSH:
                return res.getString(R.string.accessibility_complexion);
            case SKIN_TONE:
                return res.getString(R.string.accessibility_skin_whiten);
            case EYE_SHADOW:
                return res.getString(R.string.accessibility_eye_shadow);
            case EYE_LINE:
                return res.getString(R.string.accessibility_eye_lines);
            case EYE_LASHES:
                return res.getString(R.string.accessibility_eye_lashes);
            case MASCARA:
                return res.getString(R.string.accessibility_mascara);
            case LIPSTICK:
                return res.getString(R.string.accessibility_lip_stick);
            case EYE_BROW:
                return res.getString(R.string.accessibility_eyebrow);
            case FACE_CONTOUR_PATTERN:
                return res.getString(R.string.accessibility_contour);
            case FACE_HIGHLIGHT:
                return res.getString(R.string.accessibility_highlight);
            // Any mode not listed above returns an empty string rather than a generic description.
            default:
                return "";
        }
    }

    public static void focusView(Activity activity, int viewId) {
        // A finished activity is skipped before findViewById; an id not found in the layout gives
        // null, which sendFocusEvent ignores.
        if(HangupFilters.isActivityAlive(activity)) {
            View view = activity.findViewById(viewId);
            sendFocusEvent(view);
        }

    }

    public static void sendFocusEvent(View view) {
        if(view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

    }

    public static void performAction(View view, int action, Bundle arguments) {
        if(view != null) {
            view.performAccessibilityAction(action, arguments);
        }

    }

    public static void announce(View view, CharSequence text) {
        if(view != null) {
            view.announceForAccessibility(text);
        }

    }

    // Result is cached after the first query
    public static boolean isAccessibilityEnabled(Context context) {
        // enabled is written before checked is set. A later change to the system setting, or a
        // call with a different context, does not refresh the stored value.
        if(!checked) {
            AccessibilityManager manager = (AccessibilityManager)context.getSystemService("accessibility");
            enabled = manager != null && manager.isEnabled();
            checked = true;
        }

        return enabled;
    }
}
