/*
 * Feeds a grid of beauty-tip films for one category, fetching them from the network a page at a
 * time and opening the chosen film on tap. loadFilms first requests a default version and hands
 * that response to fetchPage. On the main thread it appends the returned films to the adapter
 * rows, the films list and the id map that the click listener reads. getView recycles
 * BeautyTipGridItemView rows, rebinds a row only when its film id changes, and calls loadFilms
 * again when the last row is drawn, until an empty page clears hasMore. After release, results are
 * no longer added but the returned future still completes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.DownloadRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.u;
import io.reactivex.y;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.MakeupTipsVideoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BeautyTipCategoryActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.VideoPlaybackActivity;

public class FilmListAdapter extends ArrayAdapter<BeautyFilm> {
    public static float defaultAlpha = 1.0F;

    /**
     * When true, fetchPage sets ALWAYS_NETWORK on every page request instead of leaving the
     * request's default cache strategy.
     */
    private final boolean alwaysNetwork;
    /**
     * Film lookup by id for the click listener; filled in loadFilms and set to null by release,
     * which is why loadFilms checks it before writing.
     */
    private LongSparseArray<BeautyFilm> filmsById;
    /**
     * Row count at which the last next-page request was made; it keeps getView from asking twice
     * for the same page and is reset to 0 after a load error.
     */
    private int lastRequestedCount;
    private BaseFragmentActivity activity;
    private boolean released;
    /**
     * Cleared once a page comes back empty; while false, getView makes no further page requests.
     */
    private boolean hasMore = true;
    private final long categoryId;
    private final NetworkManager2 networkManager;
    /**
     * Every film loaded so far, in load order; the whole list is handed to StatusManager when a
     * YouTube film is opened.
     */
    private final List<BeautyFilm> films;
    /**
     * Listener supplied by the caller and passed to the network error dialog in openFilter.
     */
    private final View.OnClickListener listener;

    private final View.OnClickListener filmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The row view carries the film id set in getView, so the film is found by id rather
            // than by adapter position.
            Long filmId = ((BeautyTipGridItemView) v).getFilmId();
            BeautyFilm beautyFilm = filmsById.get(filmId);
            if (beautyFilm != null) {
                {
                    RequestBuilderHelper.fetchFilmIds(filmId).a(NetworkTaskManagerProvider.getInstance(), io.reactivex.f.a_2.b())
                            .a(io.reactivex.internal.a.a_2.b(), io.reactivex.internal.a.a_2.b());
                }
                // YouTube films play in VideoPlaybackActivity, which gets the full list and the
                // chosen film through StatusManager rather than through the intent; other films
                // open their link with ACTION_VIEW.
                if (beautyFilm.getSource() != null && beautyFilm.getSource().equals("Youtube")) {
                    StatusManager.getInstance().setImageStates(films);
                    StatusManager.getInstance().setKey(beautyFilm);
                    Intent i = new Intent(activity, VideoPlaybackActivity.class);
                    activity.startActivity(i);
                } else {
                    // A non-YouTube film without a link path returns here, so no event is sent and
                    // the category is not marked viewed.
                    if (beautyFilm.getLinkUri() != null && beautyFilm.getLinkUri().getPath() != null) {
                        String url = beautyFilm.getLinkUri().toString();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(i);
                    } else
                        return;
                }
                // Reached only after a screen was started for the film.
                new MakeupTipsVideoEvent(Long.toString(categoryId), Long.toString(beautyFilm.getId())).send();
                markCategoryViewed();
            }
        }
    };

    public FilmListAdapter(BaseFragmentActivity activity, long categoryId, boolean alwaysNetwork,
                           View.OnClickListener listener) {
        super(activity, 0);
        this.activity = activity;
        this.categoryId = categoryId;
        this.listener = listener;
        this.films = new ArrayList();
        this.networkManager = NetworkManager2.getInstance();
        this.alwaysNetwork = alwaysNetwork;
        filmsById = new LongSparseArray<>();
        lastRequestedCount = 0;
        released = false;
    }

    /**
     * Drops the activity and the id map and sets released, so network results that arrive later
     * are ignored in loadFilms.
     */
    public void release() {
        activity = null;
        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        released = true;
    }

    public void markCategoryViewed() {
        LoadingDialogs.markViewed(BeautyTipCategoryActivity.BADGE_KEY, categoryId);
    }

    public ListenableFuture<Collection<BeautyFilm>> loadFilms() {
        final SettableFuture<Collection<BeautyFilm>> future = SettableFuture.create();
        // The version response from buildRequest is passed to fetchPage through the function
        // below, so each page request is built from that response.
        Disposable disposable =
                buildRequest()
                        .a(new Function<ApiResponse, y<Collection<BeautyFilm>>>() {
                            @Override
                            public y<Collection<BeautyFilm>> apply(ApiResponse response)
                                    throws Exception {
                                return fetchPage(response);
                            }
                        })
                        .a(RxHangUpSingle.create(HangupFilters.forActivity(activity)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .a(new Consumer<Collection<BeautyFilm>>() {
                                   @Override
                                   public void accept(Collection<BeautyFilm> films)
                                           throws Exception {
                                       // After release the films are not added, but the future is
                                       // still set below.
                                       if (!released) {
                                           // An empty page ends paging. The "more coming soon"
                                           // toast appears only if the adapter has no rows at all.
                                           if (CollectionUtils.isEmpty(films)) {
                                               FilmListAdapter.this.hasMore = false;
                                               if (getCount() == 0) {
                                                   Toasts.showCenteredResource(R.string.more_coming_soon);
                                               }
                                           } else {
                                               for (BeautyFilm beautyFilm : films) {
                                                   Long filmId = beautyFilm.getId();
                                                   if(filmsById!=null)
                                                    filmsById.put(filmId, beautyFilm);
                                                   FilmListAdapter.this.films.add(beautyFilm);
                                               }

                                               // addAll appends the page to the adapter's own rows,
                                               // which getCount and getItem read. The films list
                                               // and filmsById are kept in step alongside them.
                                               addAll(films);
                                           }
                                       }
                                       future.set(films);
                                   }
                               },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable)
                                            throws Exception {
                                        // Clears the loaded rows and shows the network error typed
                                        // from the throwable's cause, then fails the future with
                                        // the throwable.
                                        openFilter(YMKNetworkAPI.getErrorType(throwable.getCause()));
                                        future.setException(throwable);
                                    }
                                });

        // activity is null after release, so this line needs loadFilms to be called before
        // release.
        activity.addDisposable(disposable);

        return future;
    }

    private u<ApiResponse> buildRequest() {
        return new MakeupApi.FetchDefaultVersion().setActivity(activity).toObservable();
    }

    private y<Collection<BeautyFilm>> fetchPage(ApiResponse version)  {
        // The requested position is the row count plus one: with 0 rows it sends 1, with 16 rows
        // it sends 17, always with 16 as the size argument.
        int nextPage = getCount() + 1;
        DownloadRequest<Collection<BeautyFilm>> request =
                new MakeupApi.FetchPagedMakeupItems(version,
                        this.categoryId,
                        nextPage,
                        16).setActivity(activity);
        if (alwaysNetwork) {
            request.setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return request.toObservable();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeautyTipGridItemView itemView;
        // A recycled view already has the click listener; a new view gets it once here.
        if (convertView != null) {
            itemView = (BeautyTipGridItemView) convertView;
        } else {
            itemView = new BeautyTipGridItemView(activity);
            itemView.setOnClickListener(filmClickListener);
        }
        long longOld = itemView.getFilmId();
        BeautyFilm beautyFilm = getItem(position);
        if (beautyFilm != null) {
            long longNew = beautyFilm.getId();
            // Rebinding is skipped when the recycled row already shows this film, so the thumbnail
            // is not reloaded while scrolling back and forth.
            if (longOld != longNew) {
                itemView.setFilmId(longNew);
                resetView(itemView);
                bindFilm(beautyFilm, itemView);
                updateNewBadge(longNew, itemView);
            }
        }

        // request the next page once the last item is shown
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount()) {
            // Example: with 16 rows, drawing position 15 sets lastRequestedCount to 16 and loads.
            // Drawing it again does nothing until a new page changes the count.
            lastRequestedCount = getCount();
            loadFilms();
        }

        return itemView;
    }

    /**
     * Shows the "new" icon only for films whose id is above the last viewed id for this category.
     * For example, with a last viewed id of 500, film 501 gets the icon and film 500 does not.
     */
    public void updateNewBadge(Long filmId, BeautyTipGridItemView itemView) {
        long displayThreshold =
                networkManager.getNewBadgeState()
                        .getLastViewedId(BeautyTipCategoryActivity.BADGE_KEY, categoryId);
        boolean shouldBeVisible = filmId > displayThreshold;
        itemView.setNewIconVisible(shouldBeVisible);
    }

    private void resetView(final BeautyTipGridItemView itemView) {
        itemView.resetThumbnail();
        itemView.clearDescription();
    }

    private void bindFilm(BeautyFilm beautyFilm, BeautyTipGridItemView itemView) {
        // Glide is bound to the activity. The thumbnail URI is re-parsed from its string form, and
        // the item view's default thumbnail goes into the request options.
        Glide.with(activity)
                .load(Uri.parse(beautyFilm.getThumbnailUri().toString()))
                .apply(new RequestOptions().l()
                        .a(BeautyTipGridItemView.getDefaultThumbnail()))
                .into(itemView.getThumbnailView());
        itemView.setDescription(beautyFilm.getDescription());
    }

    private void openFilter(String type) {
        // The adapter's rows and films are cleared; filmsById keeps its entries.
        clear();
        films.clear();
        // Resetting lastRequestedCount lets paging request again once rows exist. The error dialog
        // receives the listener given to the constructor.
        lastRequestedCount = 0;
        LoadingDialogs.showNetworkError(Globals.ActivityType.BeautyTipFilm, listener, type);
    }

}
