/*
 * Decides whether an incoming intent carries something to act on. The intent must exist, have
 * extras or data, and hold either a download category id extra or an action URL as its data.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;

public class IntentUtils {

    public static boolean isValidIntent(Intent intent, final String tag) {
        if (intent == null) {
            Log.d(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        if (intent.getExtras() == null && intent.getData() == null) {
            Log.d(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        // For example, an intent with only a data URI passes only when ActionUrlHelper accepts
        // that URI's string form.
        if (intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID") || hasActionUrl(intent)) {
            return true;
        } else {
            Log.d(tag, "[onNewIntent] intent didn't contain CategoryID");
            return false;
        }
    }

    private static boolean hasActionUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        return ActionUrlHelper.isActionUrl(uri.toString());
    }
}
