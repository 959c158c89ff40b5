/*
 * Handles a broadcast by refreshing the default notification channel on Android O and later, so
 * the channel name is set again from the current string resources. The work runs on the RxJava io
 * scheduler rather than the receiver's thread, and any error goes to LogErrorConsumer.
 */
package com.pf.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pf.common.rx.LogErrorConsumer;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recreate notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    PfCommon.getDefaultNotificationChannel();
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE);
        }
    }
}
