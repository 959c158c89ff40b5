/*
 * Starts the heartbeat through PfWorkManager's implementation, passing false, for every broadcast
 * it receives, whatever the action.
 */
package com.pf.heartbeat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeartbeatReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PfWorkManager.getImpl().startHeartbeat(context, false);
  }
}
