package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;
import android.view.View;

import com.pf.common.PfCommon;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The consultation look that was opened with its how-to: the look lists show a how-to button and
 * label on it. The camera clears it (an empty guid) each time it builds its views.
 */
public final class ConsultationLookHowToUnit {
    /** The one action button a consultation look shows. */
    public enum LookButtonType {
        HOW_TO,
        SHOPPING_CART,
        FREE_GIFT
    }

    /** Hears which look item the user activated in a look list. */
    public interface ItemActivatedListener {
        void onItemActivated(String itemId);

        void onItemActivated(View view, int position);
    }

    private static volatile String lookGuid = "";
    private static volatile String source = "";

    private ConsultationLookHowToUnit() {
    }

    public static void setLookGuid(String guid) {
        lookGuid = guid == null ? "" : guid;
    }

    /** Where the how-to look was opened from; empty when not from a how-to. */
    public static void setSource(String from) {
        source = from == null ? "" : from;
    }

    public static boolean isHowToLook(String guid) {
        return !TextUtils.isEmpty(guid) && guid.equals(lookGuid);
    }

    /** The label shown in place of the how-to look's name; empty for any other look. */
    public static String getHowToName(String guid) {
        return isHowToLook(guid) ? PfCommon.getContext().getString(R.string.consultation_look_how_to) : "";
    }

    /** The how-to look offers its how-to. */
    public static LookButtonType getHowToAction(String guid) {
        return LookButtonType.HOW_TO;
    }
}
