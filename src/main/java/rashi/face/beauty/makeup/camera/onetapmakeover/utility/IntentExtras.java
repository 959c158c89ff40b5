/*
 * Reads string extras with a fallback. The default is returned when the intent or its extras
 * bundle is null, and Bundle.getString also returns it when the key is missing or maps to null;
 * the activity itself must be non-null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtras
{
    public static String getBundleString(Bundle bundle, String key, String defaultValue)
    {
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getActivityString(Activity activity, String key, String defaultValue) {
        if (activity.getIntent() != null) {
            return getBundleString(activity.getIntent().getExtras(), key, defaultValue);
        }
        return defaultValue;
    }
}
