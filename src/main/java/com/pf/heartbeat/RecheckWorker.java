package com.pf.heartbeat;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

/**
 * Setup the alarms if necessary
 */
public class RecheckWorker extends Worker {

    public RecheckWorker(Context context,
                      WorkerParameters params) {
        super(context, params);
    }

    /**
     * Same steps as PingWorker.doWork, but for every job rather than one tag. A disabled job has
     * its work cancelled and is left in the list.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("RecheckWorker", "doWork");
        // Quick exit only; the list is copied again under LOCK below.
        if (!CollectionUtils.isEmpty(PfWorkManager.getImpl().getJobs(PfWorkManager.FROM_HEARTBEAT))) {
            ImmutableList<PfWorkManager.PingJob> pendingJobs;
            synchronized (PfWorkManager.LOCK) {
                pendingJobs = ImmutableList.copyOf(PfWorkManager.getImpl().getJobs(PfWorkManager.FROM_HEARTBEAT));
            }

            for (PfWorkManager.PingJob _job : pendingJobs) {
                final PfWorkManager.PingJob job = _job;
                    if (job.isEnabled()) {
                        Log.d("RecheckWorker", job.getSchedule().getDataType().getIntentAction() + " enabled! Period: " + job.getSchedule().getPeriodMillis());
                        if (PfWorkManager.isDue(job)) {
                            PfWorkManager.getImpl().scheduleJob(job);
                        }
                        PingWorker.scheduleAlarm(job);
                    } else {
                        PfWorkManager.cancelJob(job);
                    }
            }
        }

        return ListenableWorker.Result.success();
    }

}
