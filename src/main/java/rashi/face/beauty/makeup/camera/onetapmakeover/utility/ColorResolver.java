/*
 * Reads a color resource by id from the application's resources, using the overload with a null
 * theme on API 23 and later and the older overload below it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.annotation.TargetApi;
import android.os.Build;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class ColorResolver {
    @TargetApi(23)
    public static int getColorCompat(final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Globals.getInstance().getResources().getColor(id, null);
        } else {
            return Globals.getInstance().getResources().getColor(id);
        }
    }
}
