package com.pf.heartbeat;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs only the job whose intent action equals the PROVIDER_TAG_NAME input, then schedules that
 * job's next run.
 */
public class PingWorker extends Worker {

    public PingWorker(Context context,
                      WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("PingWorker", "doWork");
        // The first check is only a quick exit. The list is copied again under LOCK because jobs
        // may change in between.
        if (!CollectionUtils.isEmpty(PfWorkManager.getImpl().getJobs(PfWorkManager.FROM_HEARTBEAT))) {
            ImmutableList<PfWorkManager.PingJob> pendingJobs;
            synchronized (PfWorkManager.LOCK) {
                pendingJobs = ImmutableList.copyOf(PfWorkManager.getImpl().getJobs(PfWorkManager.FROM_HEARTBEAT));
            }

            String tagName = getInputData().getString("PROVIDER_TAG_NAME");
            // With no tag name nothing runs and no next run is scheduled.
            if(!TextUtils.isEmpty(tagName)) {
                for (PfWorkManager.PingJob _job : pendingJobs) {
                    final PfWorkManager.PingJob job = _job;
                    if(job.getSchedule().getDataType().getIntentAction().equals(tagName)) {
                        if (job.isEnabled()) {
                            Log.d("PingWorker", job.getSchedule().getDataType().getIntentAction() + " enabled! Period: " + job.getSchedule().getPeriodMillis());
                            if (PfWorkManager.isDue(job)) {
                                Log.d("PingWorker", "onPing " + tagName);
                                // Runs only when due, but the next run is scheduled either way, so
                                // an enabled job always keeps a pending request.
                                PfWorkManager.getImpl().scheduleJob(job);
                            }
                            Log.d("PingWorker", "setupAlarm " + tagName);
                            scheduleAlarm(job);
                        } else {
                            // A disabled job has its work cancelled but stays in the jobs list.
                            PfWorkManager.cancelJob(job);
                        }
                    }
                }
            }
        }

        return ListenableWorker.Result.success();
    }

    /**
     * Example: the reference is last success plus 10,000 ms. If nextRunTime is at or before now,
     * the delay stays 10,000 ms. If it is now plus 3,600,000, the delay is 3,600,000 ms, logged as
     * 3600 s.
     */
    static void scheduleAlarm(PfWorkManager.PingJob job) {
        PfWorkManager.PingSchedule schedule = job.getSchedule();
        long now = System.currentTimeMillis();
        // next run is computed from 10 seconds after the last success, or after now if none
        long successTime = PfWorkManager.getLastSuccessTime(schedule);
        if (successTime == -1) {
            successTime = now;
        }
        long referenceTime = successTime + 10000;
        final long nextRunTime = schedule.nextRunTime(referenceTime);
        long initialDelay = 10000;
        if (nextRunTime > now) {
            initialDelay = nextRunTime - now;
        }

        String tagName = schedule.getDataType().getIntentAction();
        Map<String, Object> data = new HashMap<String, Object>();
        for (String key : job.getParams().keySet()) {
            String val = job.getParams().get(key);
            // Null parameter values are skipped.
            if(val != null) {
                data.put(key, val);
            }
        }
        // Put after the params so it wins over a param of the same name, since doWork matches jobs
        // by it.
        data.put("PROVIDER_TAG_NAME", tagName);
        OneTimeWorkRequest request = (
                new OneTimeWorkRequest.Builder(PingWorker.class))
                .addTag(tagName)
                .setInputData(new Data.Builder().putAll(data).build())
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance().beginUniqueWork(tagName, ExistingWorkPolicy.REPLACE, request).enqueue();
        Log.d("PingWorker", "Enqueue work, name=" + tagName + ", alarm time=" + PfWorkManager.formatTime(nextRunTime) + " initial delay(s)=" + TimeUnit.SECONDS.convert(initialDelay, TimeUnit.MILLISECONDS));
    }

}
