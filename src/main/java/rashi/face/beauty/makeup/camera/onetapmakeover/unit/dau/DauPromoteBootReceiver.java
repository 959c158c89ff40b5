/*
 * Re-schedules the next promotion alarm whenever this receiver fires, passing its own name as the
 * source and ignoring the incoming intent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DauPromoteBootReceiver", "onReceive");
        DauPromoteUnit.scheduleFromSource("DauPromoteBootReceiver");
    }
}
