/*
 * WorkManager worker used for both the one-time and the 12-hour periodic request. Each run
 * re-evaluates campaigns without forcing a reschedule and always reports success.
 */
package com.renvivel.rulenotification;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pf.common.utility.Log;

public class RuledNotificationWorker extends Worker {

    public RuledNotificationWorker(Context context,
                                   WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("RuledNotificationWorker", "doWork:" + getId());
        RuleNotificationManager.invokeNotification(false);
        return ListenableWorker.Result.success();
    }
}
