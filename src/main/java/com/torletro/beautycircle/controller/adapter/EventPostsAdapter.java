/*
 * Lists the posts of one event tag in a staggered grid, in a chosen sort order, and reports views
 * and clicks as ShopLookPageEvent. Each non-empty page replaces the static cachedPosts list.
 * logPostViews logs that list once, and only resetTracking or prepareHeader allows it to log
 * again. Pages come from Post.fetchPostsByTag, and the chained task also sets the host
 * EventPostsActivity's title and panel color from the event data. updateFilter switches the event
 * or the sort order and moves the list onto a matching cache key.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.clflurry.ShopLookPageEvent;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class EventPostsAdapter extends PfBasePostListAdapter {
    /**
     * Static, so it is shared by every instance. It holds the posts of the latest non-empty page
     * loaded by any EventPostsAdapter.
     */
    private static ArrayList<Post> cachedPosts = new ArrayList<>();

    private Long eventId;
    private String sortOrder;
    /**
     * Set once cachedPosts has been logged, so that repeated calls to logPostViews log nothing
     * more.
     */
    private boolean tracked;
    private Activity hostActivity;

    public EventPostsAdapter(Activity activity,
                             ViewGroup owner,
                             int itemLayout,
                             Long eventId,
                             String sortOrder,
                             String pageName,
                             String cacheFileName,
                             PostListListener listener) throws NullPointerException {
        // The cache key comes from buildKey, and listKey is set to the cache file name given by
        // the caller.
        super(activity, owner, itemLayout, buildKey(eventId, sortOrder), listener, true);
        hostActivity = activity;
        this.sortOrder = sortOrder;
        this.eventId = eventId;
        keyword = pageName;
        listKey = cacheFileName;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        int columnCount = BcUtils.getMultiColumnCount();
        return new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
    }

    private static String buildKey(Long eventId, String sortOrder) {
        // Event 12 with order "hot" gives the class name followed by "_12_hot"; a null part is
        // written as "null".
        return EventPostsAdapter.class.getName() + "_" + eventId + "_" + sortOrder;
    }


    public void updateFilter(Long eventId, String sortOrder) {
        // The key changes only when the event or the sort order differs from the current one, so
        // repeating the same pair keeps the current cache key.
        if (!Preconditions2.equal(this.eventId, eventId)
                || !Preconditions2.equal(this.sortOrder, sortOrder)) {
            this.eventId = eventId;
            this.sortOrder = sortOrder;
            String cacheKey = buildKey(eventId, sortOrder);
            setCacheKey(cacheKey);
        }
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void resetTracking() {
        tracked = false;
    }

    /**
     * Readies the list's start before its first page: the posts cached from an earlier event are
     * dropped and the view log starts over, so the first page's posts are the ones logged.
     */
    public void prepareHeader() {
        cachedPosts = new ArrayList<>();
        resetTracking();
    }

    public void logPostViews() {
        // One "look_show" event is sent per cached post, carrying the post id, event id and sort
        // order. Setting tracked afterwards means a second call logs nothing until resetTracking
        // runs.
        if (!tracked && !CollectionUtils.isEmpty(cachedPosts)) {
            for (Post post : cachedPosts) {
                new ShopLookPageEvent(
                        "look_show",
                        EventPostsActivity.defaultSourceType,
                        post.isFirstButtonWithoutLink(),
                        Long.toString(Defaults.orZero(post.postId)),
                        Long.toString(eventId),
                        sortOrder
                );
            }
            tracked = true;
        }
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(final int sourceId, final int pageSize, boolean upward) {
        // Next source position is the current one plus the page size (0 + 20 gives 20), stored
        // before the request.
        this.sourceId = sourceId + pageSize;
        NetworkCommon.PageResult<Post> page;
        try {
            Long userId = AccountManager.getUserId();
            // Fetches by sort order and event id from nextCursor; get() blocks until the chained
            // task finishes.
            page = Post.fetchPostsByTag(sortOrder, eventId, userId, nextCursor, pageSize)
                    .then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.GroupPage<Post> page) throws TaskError {
                            // A non-empty page replaces the shared cache and is logged at once,
                            // but only if tracked is still false. An empty page leaves the
                            // previous cache untouched.
                            if (!CollectionUtils.isEmpty(page.results)) {
                                cachedPosts.clear();
                                cachedPosts.addAll(page.results);
                                logPostViews();
                            }
                            // The GroupPage is returned as the page type that the rest of the
                            // adapter expects.
                            return page;
                        }

                        @Override
                        protected void deliverResult(NetworkCommon.PageResult<Post> page) {
                            // deliverResult casts the page to GroupPage to read the event title and
                            // metadata. It updates the header before passing the page on.
                            updateEventHeader(page);
                        }

						// Synchronized on the task object, so header updates do not interleave.
						// Title and color change only for an EventPostsActivity host, and the page
						// is passed on to super.deliverResult for any host.
						protected synchronized void updateEventHeader(NetworkCommon.PageResult<Post> page) {
                            if (hostActivity instanceof EventPostsActivity) {
                                ((EventPostsActivity) hostActivity).getTopBar().setTitle(((NetworkCommon.GroupPage) page).evtTitle);

                                NetworkCommon.EvtMeta evtMeta = ((NetworkCommon.GroupPage) page).evtMeta;
                                // The panel color is applied only when the metadata exists and has
                                // a non-empty bgColor.
                                if (evtMeta != null && !TextUtils.isEmpty(evtMeta.bgColor)) {
                                    ((EventPostsActivity) hostActivity).setPanelPosition(DisplayUtils.parseColor(evtMeta.bgColor));
                                }
                            }
							super.deliverResult(page);
                        }

                        @Override
                        public void onError(int code) {
                            super.onError(code);
                            // A BaseActivity host also handles the error code after the base error
                            // handling.
                            if (hostActivity instanceof BaseActivity) {
                                ((BaseActivity) hostActivity).handleError(code);
                            }
                        }
                    }).get();
        } catch (InterruptedException|PromisedTask.TaskError|CancellationException e) {
            // Interruption, a task error or cancellation all yield a null page after the trace is
            // printed.
            page = null;
            e.printStackTrace();
        }
        return page;
    }

    @Override
    protected void onItemClick(Post item) {
        // A "click_post" event is logged after the base click handling, with the same fields as
        // the view log.
        super.onItemClick(item);

        // Log user interaction
        new ShopLookPageEvent(
                "click_post",
                EventPostsActivity.defaultSourceType,
                item.isFirstButtonWithoutLink(),
                Long.toString(Defaults.orZero(item.postId)),
                Long.toString(eventId),
                sortOrder
        );
    }

    @Override
    public boolean isExpired() {
        // Trending page should expire if need
        if ("trending".equals(category)) {
            // Same age rule as the category feed: more than 600000 ms since lastRefreshTime marks
            // a trending list for refresh and reports it expired; otherwise the base rule decides.
            if (System.currentTimeMillis() - lastRefreshTime > 10 * 60 * 1000) { // Expired if time > 10 min
                needsRefresh = true;
                return true;
            }
        }
        return super.isExpired();
    }

}
