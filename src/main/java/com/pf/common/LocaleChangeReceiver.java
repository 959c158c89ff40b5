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
            // Runs off the main thread. Rebuilding the default channel re-reads its name string in
            // the new locale, and ensureNotificationChannel renames an existing channel whose name
            // differs.
            io.reactivex.a_2.a(new io.reactivex.b.a_2() {
                @Override
                public void run() throws Exception {
                    PfCommon.getDefaultNotificationChannel();
                }
            }).b(io.reactivex.f.a_2.b()).a(io.reactivex.internal.a.a_2.c, LogErrorConsumer.INSTANCE);
        }
    }
}
