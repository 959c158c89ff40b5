/*
 * Loads makeup item images into ImageViews with Glide and fetches makeup data from the network.
 * Image loading picks a thumbnail, in-place or original URI by image type, and skips the work when
 * the view's Activity does not pass its hang-up filter. fetchDisplayItems chains a default-version
 * request into an items-by-type request as an Rx stream and records badge state on failure.
 * fetchCachedMakeupMap serves tutorial download records from a periodic cache when it holds fresh,
 * non-empty data; otherwise it requests them and bridges the Rx result into a ListenableFuture.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.HangupFilters;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TutorialResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.MoreMakeupActivity;

public class MakeupImageLoader {

    public static void loadMakeupImage(MakeupItemMetadata item, ImageView imageView,
                                PanelDataCenter.ImageType imageType, int defaultImage) {
        // EMPTY is compared by identity and skipped like null.
        if (imageView == null || item == null || item == MakeupItemMetadata.EMPTY) {
            return;
        }

        final Context context = imageView.getContext();
        // Checked here as well as in loadImage, so no URI is chosen for a view that will not be
        // loaded.
        if(context instanceof Activity) {
            if(!HangupFilters.forActivity((Activity) context).pass()) {
                return;
            }
        }

        Uri imageUri;
        // A null imageType throws NullPointerException at this switch.
        switch (imageType) {
            case THUMBNAIL:
                imageUri = item.getThumbnailUri();
                break;
            case INPLACE:
                // inplace Url may be null
                String inplaceUrl = item.getInplaceUrl();
                // Example: an inplace URL of null or "" falls back to the thumbnail URI.
                imageUri = !TextUtils.isEmpty(inplaceUrl) ? Uri.parse(inplaceUrl) : item.getThumbnailUri();
                break;
            // Every type other than THUMBNAIL and INPLACE loads the original image.
            default:
                imageUri = item.getOriginalUri();
                break;
        }

        loadImage(imageUri, imageView, defaultImage);
    }

    public static void loadImage(Uri imageUri, ImageView imageView,
                                         int defaultImage) {
        if(imageView == null) {
            return;
        }

        final Context context = imageView.getContext();
        if(context instanceof Activity) {
            if(!HangupFilters.forActivity((Activity) context).pass()) {
                return;
            }
        }
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
        // Only a positive resource id sets a placeholder, so passing 0 means no placeholder.
        if(defaultImage > 0)
        {
            options = options.placeholder(defaultImage);
        }
        // Glide.with(context) ties the request to that context's lifecycle.
        Glide.with(context).load(imageUri).apply(options).into(imageView);
    }


    /**
     * Builds a stream whose first request fetches the default version; the items-by-type request
     * is made only after that request emits.
     */
    public static io.reactivex.Single<GetTreeResponse> fetchDisplayItems(final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return new MakeupApi.FetchDefaultVersion()
                .toObservable()
                .flatMap(new io.reactivex.functions.Function<ApiResponse, io.reactivex.SingleSource<GetTreeResponse>>() {
                    @Override
                    public io.reactivex.SingleSource<GetTreeResponse> apply(ApiResponse versionApiResponse) throws Exception
                    {
                        // The quick-launch state is read when this runs, not when
                        // fetchDisplayItems is called.
                        return new MakeupApi.FetchItemsByType(QuickLaunchPreferenceHelper.QuickLaunchState.getCurrentState(),
                                -1L, displayType).toObservable();
                    }
                })
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        // A cancellation is dropped without touching badge state.
                        if (e instanceof CancellationException) {
                            // discards this failure task result
                            return;
                        } else {
                            // in case of failure case, reset mapping by one category/type
                            Map<Long, Long> mapping = MakeupItemTreeManager.INSTANCE.getCategoryMaxIdMap();
                            // For any other error, the current category-to-max-id map is stored
                            // under the new-badge key. doOnError does not consume the error, so it
                            // still reaches the subscriber.
                            NetworkManager2.getInstance().getNewBadgeState().put(MoreMakeupActivity.NEW_BADGE_KEY, mapping);
                        }
                    }
                });

    }

    /**
     * Resolves a map of tutorial download records and prefers the cache over the network.
     */
    public static ListenableFuture<Map<String, TutorialResponse.DownloadRecord>> fetchCachedMakeupMap() {
        if (!PeriodicCache.HOW_TO_POST_MAPPING.isExpired()) {
            SettableFuture<Map<String, TutorialResponse.DownloadRecord>> resultFuture = SettableFuture.create();
            Map<String, TutorialResponse.DownloadRecord> map = TutorialResponse.recordMapFromJson(PeriodicCache.HOW_TO_POST_MAPPING.getJsonObject());
            // An empty parsed map is treated like an expired cache and falls through to the
            // network.
            if (!map.isEmpty()) {
                // Returns an already-completed future, so no request is made.
                resultFuture.set(map);
                return resultFuture;
            }
        }
        return ChainableFuture.wrap(fetchDownloadResponse()).transform(new Function<TutorialResponse, Map<String, TutorialResponse.DownloadRecord>>() {
            @Override
            public Map<String, TutorialResponse.DownloadRecord> apply(TutorialResponse input) {
                // A network failure skips this conversion and fails the returned future.
                return TutorialResponse.toRecordMap(input);
            }
        });
    }

    /**
     * Adapts the Rx request to a ListenableFuture: the success value or the error completes a
     * SettableFuture.
     */
    private static ListenableFuture<TutorialResponse> fetchDownloadResponse() {
        SettableFuture<TutorialResponse> result = SettableFuture.create();
        // The request runs at high priority and is built with the io scheduler.
        RequestBuilderHelper.fetchContestList().setPriority(NetworkTaskManager.TaskPriority.HIGH).
                buildRx(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io()).
                subscribe(new io.reactivex.functions.Consumer<TutorialResponse>() {
                    @Override
                    public void accept(TutorialResponse downloadResponse) throws Exception {
                        result.set(downloadResponse);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        result.setException(t);
                    }
                });
        // The Disposable from subscribe is not kept, so cancelling this future does not cancel the
        // request.
        return result;
    }
}
