package com.pf.heartbeat;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.List;

/**
 * Used below API 24. Its pending items come from HeartbeatService.
 */
final class LegacyPfWorkManager extends PfWorkManager {

    LegacyPfWorkManager() {
        Log.d("PfWorkManagerLegacy", "PfWorkManagerLegacy constructor");
    }

    @Override
    public void startService(Collection<? extends PingJob> pendingJobs) {
        HeartbeatService.setPendingWorkItems(pendingJobs);
    }

    @Override
    public void stopService() {
        HeartbeatService.cancelAllAlarms();
    }

    @Override
    public void scheduleJob(PingJob job) {
        // Only ONE_ON_ONE_REMIND acts here. Emitting on heartbeatSubject makes
        // PfWorkManager.onHeartbeat run that job, and other types do nothing.
        switch (job.getSchedule().getDataType()) {
            case ONE_ON_ONE_REMIND:
                heartbeatSubject.onNext(this);
                break;
        }
    }

    @Override
    void startHeartbeat(Context context, boolean deferUpdate) {
        HeartbeatService.emitContext(context);
    }

    @Override
    List<PfWorkManager.PingJob> getJobs(int source)
    {
        synchronized (LOCK) {
            List<PingJob> pendingJobs = super.getJobs(source);
            // HeartbeatService items are added for FROM_ALL and FROM_ALARM only. The workers ask
            // for FROM_HEARTBEAT, so they never see these items.
            if ((source == FROM_ALL || source == FROM_ALARM) && !CollectionUtils.isEmpty(HeartbeatService.pendingWorkItems)) {
                pendingJobs.addAll(ImmutableList.copyOf(HeartbeatService.pendingWorkItems));
            }
            return pendingJobs;
        }
    }
}
