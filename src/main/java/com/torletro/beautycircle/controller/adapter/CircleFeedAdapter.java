/*
 * Shows the posts of one circle in a staggered grid and fetches each page synchronously. The query
 * uses the circle's id, type id and default type. The circle detail is fixed at construction and
 * also forms the cache key. Each page passes through the base class's createTask before it is
 * returned.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class CircleFeedAdapter extends PfBasePostListAdapter {
    private static final String defaultKey = null;
    private final String cacheKey = defaultKey;
    private final CircleDetail circleDetail;

    public CircleFeedAdapter(Activity activity, ViewGroup owner, int itemLayout, CircleDetail detail, PostListListener listener) throws NullPointerException {
        // detail must not be null here, since its id and type id build the cache key; id 7 with
        // type 2 gives the class name followed by "_7_2".
        super(activity, owner, itemLayout, CircleFeedAdapter.class.getName() + "_" + detail.id + "_" + detail.circleTypeId, listener, true);

        // Fixes the category and keyword for every page of this adapter.
        this.category = "circle";
        this.keyword = "MeCircles";

        circleDetail = detail;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        int columnCount = BcUtils.getMultiColumnCount();
        return new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int sourceId, int pageSize, boolean forceReload) {
        // Without circle details no request is made and the page is null.
        if (circleDetail == null) {
            return null;
        }
        NetworkCommon.PageResult<Post> page;
        try {
            Long userId = AccountManager.getUserId();
            // The arguments in order are the circle id, its type id, its default type, a null,
            // cacheKey, the user id, then totalCount, nextCursor and pageSize from the base paging
            // state.
            page = Post.fetchPostDetails(
                    circleDetail.id,
                    circleDetail.circleTypeId,
                    circleDetail.defaultType,
                    null,
                    cacheKey,
                    userId,
                    totalCount,
                    nextCursor,
                    pageSize)
                    .then(createTask(activity))
                    .get();
        } catch (InterruptedException|PromisedTask.TaskError|CancellationException e) {
            // Interruption, a task error or cancellation all return a null page after printing the
            // trace.
            page = null;
            e.printStackTrace();
        }
        return page;
    }
}
