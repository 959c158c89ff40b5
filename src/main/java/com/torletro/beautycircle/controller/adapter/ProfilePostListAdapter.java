/*
 * Lists a fixed set of posts, chosen by id, for the current user in a staggered multi-column grid.
 * setPostIds both stores the ids used for fetching and builds a cache key from them and the user
 * id. Pages are fetched synchronously through Post.fetchPosts using the base adapter's nextCursor,
 * with progress forwarded to the hosting activity. Each item's circle-it button carries its Post
 * as a tag so one shared click listener can hand it to the activity.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ProfilePostListAdapter extends PfBasePostListAdapter {

    protected Long[] requestedPostIds = null;
    private long lastLoadedCount = 0;

    public ProfilePostListAdapter(final Activity activity, final ViewGroup container, int postEntryPt, Long[] postIds, PostListListener postListListener) {
        super(activity, container, postEntryPt, null, postListListener, true);
        listSource = "profile_posts";
        setPostIds(postIds);
    }

    @Override
    public void setKeyword(final String k) {
        // Only stores the keyword; unlike a full override of the base behaviour, nothing here
        // reloads the list.
        keyword = k;
    }

    public void setPostIds(Long[] ids) {
        requestedPostIds = ids;
        // The key keeps caches separate for each id set and each account. Ids [3, 7] give
        // "…ProfilePostListAdapter_[3/7]_" followed by the user id; null ids give "_[]_".
        setCacheKey(ProfilePostListAdapter.class.getName() + "_[" + (ids != null ? TextUtils.join("/", ids) : "") + "]_" + AccountManager.getUserId());
    }

    public long getLastLoadedCount() {
        return lastLoadedCount;
    }


    @Override
    public void bindItem(final Post post, int index, final PostListViewHolder holder) {
        super.bindItem(post, index, holder);

        final View issue_btn_circle_it = holder.issue_btn_circle_it;
        if (issue_btn_circle_it != null) {
            // The post is stored on the button so the shared listener can read it back on click.
            issue_btn_circle_it.setTag(post);
            issue_btn_circle_it.setOnClickListener(itemClickListener);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity must be a BaseFbActivity, or the cast throws. The post is read back
            // from the tag set in bindItem.
            if (activity != null) {
                ((BaseFbActivity) activity).onCircleItClick(v, (Post) v.getTag());
            }
        }
    };

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int from, int limit, boolean ignoreLeanModeOnce) {
        try {
            // nextCursor equal to nullText marks the end of the list, so no further request is
            // made and null is returned.
            if (nullText.equals(nextCursor)) {
                return null;
            }

            // Records the requested end of the window before fetching, even if the fetch then
            // fails. From 20 with limit 10, it stores 30.
            lastLoadedCount = from + limit;
            // Paging uses nextCursor instead of from; from only feeds lastLoadedCount. get()
            // blocks the calling thread until the request completes.
            return Post.fetchPosts(requestedPostIds, null, AccountManager.getUserId(), nextCursor, limit, ignoreLeanModeOnce)
                    .then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public void onProgress(int percent) {
                            super.onProgress(percent);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }

                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.GroupPage<Post> post) {
                            // The GroupPage is returned as the page result unchanged.
                            return post;
                        }
                    })
                    .get();
        } catch (InterruptedException | PromisedTask.TaskError | CancellationException e) {
            // Interruption, task errors and cancellation are logged and end with a null page.
            e.printStackTrace();
        }
        return null;
    }
}
