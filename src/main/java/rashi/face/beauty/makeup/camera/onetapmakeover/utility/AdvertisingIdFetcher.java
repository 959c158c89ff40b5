/*
 * Looks up the device advertising ID on a background pool, saves it to quick-launch preferences,
 * and hands the result back through a ListenableFuture that callers can wait on or chain.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.os.AsyncTask;

import com.google.android.ads.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class AdvertisingIdFetcher {

    public static ListenableFuture<String> fetch() {
        ListenableFutureTask<String> advertisingIdTask = ListenableFutureTask.create(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Starts empty so that a failed lookup or a null Info still yields a string to
                // save and return.
                String adId = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Globals.getAppContext());
                    adId = info != null ? info.getId() : "";
                } catch (Throwable e) {
                    // Any Throwable is logged and swallowed, so the lookup itself never fails the
                    // future.
                    Log.e("AdvertisingIdFetcher", "fetch", e);
                }
                QuickLaunchPreferenceHelper.saveAdvertisingId(adId);
                return adId;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(advertisingIdTask);
        return advertisingIdTask;
    }
}
