/*
 * Builds a permission request pre-filled with the hint text and the go-to-settings and leave
 * button labels, returning the builder so callers can finish configuring it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;

import com.pf.common.permission.PermissionRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public enum PermissionHelper
{
    ;

    public static PermissionRequest.Builder buildPermissionDialog(final Activity activity, final int hintResId)
    {
        return PermissionRequest.newRequest(activity)
                .setHint(activity.getString(hintResId))
                .setGoToSettingsText(activity.getString(R.string.bc_button_go_to_app_setting))
                .setLeaveText(activity.getString(R.string.bc_button_go_to_leave));
    }
}
