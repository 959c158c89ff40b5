/*
 * Shows a local notification described by an intent's extras, but only when the intent targets the
 * signed-in user. The check and the posting run on an io thread while goAsync keeps the broadcast
 * open. The pending result is finished once that work ends, whether it succeeded or failed.
 */
package com.torletro.beautycircle.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.android.PackageUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("LocalNotificationReceiver", "onReceive");
        // A null intent is ignored, and goAsync is then never called.
        if (intent != null) {
            Log.d("LocalNotificationReceiver", "intent action: " + intent.getAction());
            Log.d("LocalNotificationReceiver", "intent extra: " + intent.getExtras());

            // goAsync has to be taken inside onReceive, so the broadcast stays alive after
            // onReceive returns while the io work runs.
            final PendingResult result = goAsync();
            Single.fromCallable(new Callable<Boolean>() {
               @Override
               public Boolean call() throws Exception {
                  return handleIntent();
               }

               public Boolean handleIntent(){
                   // Posting needs extras, a matching user and isYmk4bFlavor being false.
                   // Otherwise false is emitted and nothing is shown.
                   if (intent.getExtras() != null &&
                           isCurrentUserIntent(intent) &&
                           !PackageUtils.isYmk4bFlavor()) {
                       LocalNotificationServices.postNotification(new LocalNotificationServices.NotificationInfo(intent.getExtras()));
                       return true;
                   }
                   return false;
               }
            }).subscribeOn(Schedulers.io()).doFinally(new Action() {
                @Override
                public void run() {
                    result.finish();
                }
            }).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean done) throws Exception {
                    logResult(done);
                }

                public void logResult(Boolean done){
                    Log.d("LocalNotificationReceiver", "Show notification: " + done);
                }
            }, LogErrorConsumer.INSTANCE);
        }
    }

    private static boolean isCurrentUserIntent(Intent intent) {
        UserInfo user = AccountManager.getUserInfo();
        // With no signed-in user there is never a match. An intent without KEY_USER_ID is compared
        // as -1.
        return user != null && user.id == intent.getLongExtra("KEY_USER_ID", -1L);
    }
}
