/*
 * Hands each non-null broadcast intent to DauPromoteService as queued background work under job id
 * 1004, then reports RESULT_OK to the sender.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent is dropped without enqueuing work or setting a result.
        if (intent == null) {
            return;
        }

        JobIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), DauPromoteService.class.getName()), 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
