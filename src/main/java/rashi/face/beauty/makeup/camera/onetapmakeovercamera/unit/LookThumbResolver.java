/*
 * Picks the default look thumbnail drawable: the yellow variant when the theme's button color
 * equals "yellow" in any letter case, and the plain drawable otherwise.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit;

import com.pf.ymk.model.ThemeSettings;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class LookThumbResolver {
    public static int thumbResId() {
        String buttoncolor = ThemeSettings.getButtonColor();
        if (buttoncolor.equalsIgnoreCase("yellow"))
            return R.drawable.look_thumb_00_yellow;
        else
            return R.drawable.look_thumb_00;
    }
}
