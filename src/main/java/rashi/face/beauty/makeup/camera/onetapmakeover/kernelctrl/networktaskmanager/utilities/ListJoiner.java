package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;

/** Joins the values of a request parameter that takes a list, with commas. */
public final class ListJoiner {

    private ListJoiner() {
    }

    public static String join(Iterable<?> values) {
        return TextUtils.join(",", values);
    }
}
