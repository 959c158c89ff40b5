/*
 * Build modes; isCurrent compares a mode's name, ignoring case, with the
 * FN_ENABLE_INPUT_SKU_SECRET_IDS string resource, so at most one mode matches.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.setting;

import android.support.annotation.Keep;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@Keep
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    public boolean isCurrent() {
        final String msg = Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS);
        return this.name().equalsIgnoreCase(msg);
    }
}
