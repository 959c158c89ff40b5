/*
 * Schedules and runs a repeating WorkManager check over the jobs that PfWorkManager's
 * implementation returns for getJobs(2). enqueueCheck turns one job's schedule into a one-time
 * request, delayed until the job's next run time and kept as unique work named by the data type's
 * intent action. doWork copies the job list under PfWorkManager.LOCK and hands each due, enabled
 * job to scheduleJob. It then enqueues a fresh check for every enabled job and cancels the
 * disabled ones. Each run therefore plans the next, and the cycle continues while jobs stay
 * enabled.
 */
package com.pf.heartbeat;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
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

public class CheckAllWorker extends Worker {
    static void enqueueCheck(PfWorkManager.PingJob job) {
        PfWorkManager.PingSchedule schedule = job.getSchedule();
        long fallbackTime = System.currentTimeMillis();
        long lastSuccess = PfWorkManager.getLastSuccessTime(schedule);
        // A last-success time of -1 means none is recorded, so the current time is used instead;
        // 10 seconds are added before the schedule is asked for its next run time.
        long alarmTime = schedule.nextRunTime(
                (lastSuccess == -1 ? fallbackTime : lastSuccess) + 10000L);
        // The delay runs until the alarm time, or is 10 seconds if that time is not in the future.
        // Example: now 1,000,000 ms and alarm 1,060,000 ms give 60,000 ms, logged as 60 s.
        long initialDelay = (alarmTime > fallbackTime ? alarmTime - fallbackTime : 10000L);

        String intentAction = schedule.getDataType().getIntentAction();


        // Only non-null job parameters are copied; the provider tag is added afterwards and so
        // overwrites any job parameter of the same name.
        Map<String, Object> params = new HashMap<>();
        for (String key : job.getParams().keySet()) {
            Object val = job.getParams().get(key);
            if (val != null) {
                params.put(key, val);
            }
        }
        params.put("PROVIDER_TAG_NAME", intentAction);

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(CheckAllWorker.class)
                        .addTag(intentAction)
                        .setInputData(new Data.Builder()
                                .putAll(params)
                                .build())
                        .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                        .build();

        // REPLACE keeps at most one pending check per intent action, so enqueuing again for the
        // same data type drops the earlier request.
        WorkManager.getInstance().beginUniqueWork(intentAction, ExistingWorkPolicy.REPLACE, request).enqueue();

        Log.d(
                "CheckAllWorker",
                "Enqueue work, name=" +
                        intentAction +
                        ", alarm time=" +
                        PfWorkManager.formatTime(alarmTime) +
                        " initial delay(s)=" +
                        TimeUnit.SECONDS.convert(initialDelay, TimeUnit.MILLISECONDS));
    }

    public CheckAllWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // The first check skips the work cheaply; the list is then copied under
        // PfWorkManager.LOCK, the same lock HeartbeatService uses for its job list, so the loop
        // walks a stable snapshot.
        if (!CollectionUtils.isEmpty(PfWorkManager.getImpl().getJobs(2))) {
            ImmutableList<PfWorkManager.PingJob> workItems;
            synchronized (PfWorkManager.LOCK) {
                workItems = ImmutableList.copyOf(PfWorkManager.getImpl().getJobs(2));
            }
            for (PfWorkManager.PingJob job : workItems) {
                if (job.isEnabled()) {
                    Log.d("CheckAllWorker", job.getSchedule().getDataType().getIntentAction() + " enabled! Period: " + job.getSchedule().getPeriodMillis());
                    if (PfWorkManager.isDue(job)) {
                        PfWorkManager.getImpl().scheduleJob(job);
                    }
                // This runs for enabled jobs whether or not they were due, so each enabled job
                // gets its next check queued.
                enqueueCheck(job);
                } else {
                    // Disabled jobs are cancelled and get no further check from this worker.
                    PfWorkManager.cancelJob(job);
                }
            }
        }
        // Success is returned whatever happened to the jobs, so WorkManager does not retry this
        // run.
        return Result.success();
    }
}
