/*
 * Decides once, when the class is first loaded, whether the display is closer to 16:9 than to 4:3,
 * using height divided by width. getScreenWidth, by contrast, reads the current display metrics on
 * every call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.util.DisplayMetrics;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class ScreenInfo {

    private static boolean wideScreen;

    static {

        DisplayMetrics m = Globals.getInstance().getResources().getDisplayMetrics();
        double aspect = (double)m.heightPixels / (double)m.widthPixels;

        // Both branches apply the same aspect test, so only the aspect ratio decides the result. A
        // portrait 1080×1920 gives 1.778 and is wide, a 768×1024 gives 1.333 and is not, and a
        // landscape 1920×1080 gives 0.5625, which is nearer 4:3, so it is not wide.
        if (Math.abs(1080 - m.widthPixels) < Math.abs(720 - m.widthPixels)) {
            wideScreen = Math.abs(aspect-1.7777777777777777) < Math.abs(aspect-1.3333333333333333);
        }
        else {
            wideScreen = Math.abs(aspect-1.7777777777777777) < Math.abs(aspect-1.3333333333333333);
        }
    }

    public static boolean isWideScreen() {
        return wideScreen;
    }

    public static int getScreenWidth() {
        DisplayMetrics m = Globals.getInstance().getResources().getDisplayMetrics();
        return m.widthPixels;
    }

}
