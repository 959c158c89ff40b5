/*
 * Grid adapter for the makeups of one category, loaded page by page from the network. Each load
 * first fetches the default version response, then requests 16 items, passing an index taken from
 * the current item count, and appends the results on the main thread. getView rebinds a cell only
 * when its film id changes. When the last row is shown, it asks for another page once per count,
 * until an empty page clears hasMore. A load error empties the adapter and shows an error along
 * with a retry container.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.network.DownloadRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;

import com.pf.common.utility.Toasts;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BeautyTipCategoryActivity;

public class BeautyTipGridAdapter extends ArrayAdapter<BeautyFilm> {
    public static float defaultAlpha = 1.0F;

    private final long categoryId;
    private View.OnClickListener itemClickListener;
    private Activity activity;
    /**
     * Becomes false after the first empty page and is never set back, which stops page requests
     * from getView.
     */
    private boolean hasMore = true;
    /**
     * Item count at which the last page request was made; getView compares against it so each
     * count triggers at most one request.
     */
    private int requestedCount;
    /**
     * Counts loaded items plus one per batch: 5 initial films give 6, and a later page of 16 adds
     * 17.
     */
    private int loadedCount = -1;
    /**
     * When true, every page request uses the ALWAYS_NETWORK cache strategy.
     */
    private boolean forceNetwork = false;
    /**
     * Filled from the initial films and from each page. release() clears it and sets it to null,
     * so writers check for null.
     */
    private LongSparseArray<BeautyFilm> filmsById;

    private NetworkManager2 networkTaskManager;

    public BeautyTipGridAdapter(Activity act, long categoryId, Collection<BeautyFilm> films, View.OnClickListener clickListener, boolean networkRefresh) {
        super(act, 0);

        loadedCount = 0;
        activity = act;
        this.categoryId = categoryId;
        itemClickListener = clickListener;
        forceNetwork = networkRefresh;

        filmsById = new LongSparseArray<>();

        // Null films leave the adapter empty with loadedCount 0. A duplicate id keeps the last
        // film in filmsById, but every film is added to the adapter.
        if (films != null) {
            for (BeautyFilm item : films) {
                filmsById.put(item.getId(), item);
            }
            loadedCount = films.size() + 1;
            this.addAll(films);
        }

        networkTaskManager = NetworkManager2.getInstance();
        // Without a NetworkManager2 instance, no first page is requested and markViewed skips the
        // badge update.
        if (networkTaskManager != null) {
            loadNextPage();
        }


        // Record the count the first request was made for, so showing the last row again does
        // not repeat it. Without a first request it stays zero, so a page is requested then.
        requestedCount = networkTaskManager != null ? this.getCount() : 0;
    }

    /**
     * Drops the activity and film index and dismisses this category's loading dialog; the
     * adapter's own items stay in place.
     */
    public void release() {
        activity = null;
        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        LoadingDialogs.dismiss(BeautyTipCategoryActivity.CATEGORY_KEY, categoryId);
    }

    private void loadNextPage() {
        Single<ApiResponse> fetchCategoryListTask = createNetworkRequest();
        // The subscription is not stored. Results reach onFilmsLoaded and failures reach
        // onLoadError on the main thread.
        fetchCategoryListTask
                .flatMap(this::fetchFilmPage)
                .compose(RxHangUpSingle.<Collection<BeautyFilm>>create(HangupFilters.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(this::onFilmsLoaded, (Throwable e) -> onLoadError(e));
    }

    private Single<ApiResponse> createNetworkRequest() {
        return new rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi
                        .FetchDefaultVersion()
                        .setActivity(activity)
                        .toObservable();
    }

    private SingleSource<Collection<BeautyFilm>> fetchFilmPage(ApiResponse response) {
        // The count is read when the version response arrives; with 16 items loaded, the value
        // passed is 17.
        int fetchingPageIndex = getCount() + 1;
        DownloadRequest<Collection<BeautyFilm>> request =
                new MakeupApi
                        .FetchPagedMakeupItems(response, categoryId, fetchingPageIndex, 16)
                        .setActivity(activity);

        if (forceNetwork) {
            request.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        return request.toObservable();
    }

    private static void resetView(BeautyTipGridItemView view) {
        view.resetThumbnail();
    }

    /**
     * Does nothing once the activity is not alive. Otherwise Glide loads the thumbnail
     * center-cropped, with the default frame shown until it arrives, and the description is set
     * directly.
     */
    private void bindItem(BeautyFilm item, BeautyTipGridItemView view) {
        if (!HangupFilters.isActivityAlive(activity)) {
            return;
        }
        RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                .load(Uri.parse(item.getThumbnailUri().toString()));

        requestBuilder
                .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(BeautyTipGridItemView.getDefaultThumbnail()))
                .into(view.getThumbnailView());

        view.setDescription(item.getDescription());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeautyTipGridItemView view;
        if (convertView != null) {
            view = (BeautyTipGridItemView) convertView;
        } else {
            view = new BeautyTipGridItemView(activity);
        }

        // A new view's film id is 0, so any item with a nonzero id is bound. A recycled view
        // already showing the same film skips the rebind, the Glide load and markViewed.
        long filmId = Long.valueOf(view.getFilmId());

        BeautyFilm item = this.getItem(position);
        if (item != null) {
            long newFilmId = item.getId();

            if (filmId != newFilmId) {
                view.setFilmId(newFilmId);
                resetView(view);
                bindItem(item, view);
                markViewed(view);
            }
        }

        // Request the next page once when the last row is shown
        if (hasMore && position == this.getCount() - 1) {
            if (requestedCount != this.getCount()) {
                requestedCount = this.getCount();
                loadNextPage();
            }
        }

        return view;
    }

    /**
     * Marks the whole category, not the single film, as viewed in the badge state, and hides this
     * row's new icon.
     */
    private void markViewed(BeautyTipGridItemView view) {
        if (networkTaskManager != null) {
            networkTaskManager.getNewBadgeState().setViewed(BeautyTipCategoryActivity.CATEGORY_KEY, categoryId);
        }
        view.setNewIconVisible(false);
    }

    private void onFilmsLoaded(Collection<BeautyFilm> list) throws Exception {
        // An empty page ends paging, and the coming-soon toast appears only if the adapter holds
        // nothing at that point. A non-empty page is indexed by id and appended.
        if (CollectionUtils.isEmpty(list)) {
            hasMore = false;
            if (getCount() == 0) {
                Toasts.showCenteredResource(R.string.more_coming_soon);
            }
            return;
        }


        for (BeautyFilm film : list) {
            long filmId = film.getId();
            if (filmsById != null) {
                filmsById.put(filmId, film);
            }
        }

        loadedCount += list.size() + 1;
        this.addAll(list);
    }

    private void onLoadError(Throwable err) throws Exception {
        // The message is built from the error's cause, not from the error itself.
        showError(YMKNetworkAPI.getErrorMessage(err.getCause()));
    }

    /**
     * Empties the adapter even when the activity is gone. The retry container and error are shown
     * only if the hang-up filter passes and the activity has that container.
     */
    private void showError(String message) {
        this.clear();

        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        View retryView = activity.findViewById(R.id.videoPlaybackRetryDialogContainer);
        if (retryView == null) {
            return;
        }
        retryView.setVisibility(View.VISIBLE);
        LoadingDialogs.showError(Globals.ActivityType.BeautyTipOneFilm, itemClickListener, message);
    }
}
