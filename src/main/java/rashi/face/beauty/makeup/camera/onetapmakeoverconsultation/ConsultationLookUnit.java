/*
 * Downloads the makeup items for the brand's looks. It fetches metadata for the configured look
 * GUIDs through MakeupApi, then downloads each item one after another. The listener gets
 * onProgress once per finished item and onComplete at the end.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class ConsultationLookUnit {
    /**
     * One executor thread shared by every instance, so the metadata fetches of all subscriptions
     * run one at a time.
     */
    private static final Scheduler backgroundScheduler = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName("ConsultationLookUnitthread").setPriority(0).build()));
    /**
     * Read once when the instance is created, so countLookDownloads and downloadLooks on one
     * instance use the same list even if the brand setting changes later.
     */
    private final List<String> lookItems = ConsultationModeUnit.getBrandSetting().getLookGuids();

    public Single<Integer> countLookDownloads() {
        ConsultationModeUnit.logTestMessage("Test_Log", "start consultation look get download count single");
        return Single.just(lookItems.size());
    }

    Completable downloadLooks(Activity activity, ConsultationModeUnit.DownloadCallback listener) {
        ConsultationModeUnit.logTestMessage("Test_Log", "start downloadLook");
        if (CollectionUtils.isEmpty((Collection<?>) lookItems)) {
            return Completable.complete();
        }
        // The metadata fetch is subscribed on backgroundScheduler, and the list is handed to
        // downloadLookList on the computation scheduler, where it blocks. ignoreElement drops the
        // downloaded pairs, and terminal events are delivered on the main thread. An empty GUID
        // list completes at once without calling listener.onComplete.
        return new MakeupApi.FetchMakeupByGuids(lookItems).setActivity(activity).toObservable().observeOn(Schedulers.computation()).subscribeOn(backgroundScheduler).flatMap((Function) ((Function<List, SingleSource>) list -> downloadLookList(listener, list))).ignoreElement().doOnError((Consumer<Throwable>) error -> logLookDownloadFailure(error))
                .doOnComplete(() -> logLookDownloadComplete(listener))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static SingleSource downloadLookList(ConsultationModeUnit.DownloadCallback listener, List looks) throws Exception {
        List<Pair2.FilePair> results = new ArrayList<Pair2.FilePair>();
        // Items are processed in reverse order of the fetched list. blockingGet waits for each
        // download before starting the next, so a single failure throws, skips the remaining items
        // and fails the Completable.
        for (MakeupItemMetadata makeup : Lists.reverse((List<MakeupItemMetadata>) looks)) {
            final Pair2.FilePair pair = DownloadMakeupHelper.MakeupDownloadBuilder.forMetadata(makeup).setKey(DownloadKey.StringKey.of(makeup.getGuid())).setPriority(NetworkTaskManager.TaskPriority.HIGH).build().observe().blockingGet();
            // One call per finished item: for example, 4 looks give 4 onProgress calls, followed
            // by one onComplete from logLookDownloadComplete.
            listener.onProgress();
            ConsultationModeUnit.logTestMessage("Test_Log", "downloadLook complete:" + pair.getFile());
            results.add(pair);
        }
        return Single.just(results);
    }

    private static void logLookDownloadFailure(Throwable throwable) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "downloadLook all failed", throwable);
    }

    private static void logLookDownloadComplete(ConsultationModeUnit.DownloadCallback listener) throws Exception {
        listener.onComplete();
        ConsultationModeUnit.logTestMessage("Test_Log", "downloadLook all complete");
    }
}
