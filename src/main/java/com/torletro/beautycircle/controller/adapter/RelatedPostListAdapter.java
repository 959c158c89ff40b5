/*
 * Loads posts related to one post into a staggered grid. The cache key ties the list to both the
 * post id and the viewer id. Each page request calls Post.fetchUserPosts with the related post id
 * and the page range, then blocks on the result. Progress is forwarded to a BaseActivity host.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class RelatedPostListAdapter extends PfBasePostListAdapter {
    private Long relatedPostId;

    public RelatedPostListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId, @NonNull Long postId, @NonNull PostListListener listener) throws NullPointerException {
        // For example, post 99 viewed by user 42 gives the class name followed by "_99_42"; a null
        // viewer id is written as "null".
        super(activity, parent, layoutId, RelatedPostListAdapter.class.getName() + "_" + postId + "_" + AccountManager.getUserId(), listener, true);
        this.relatedPostId = postId;
        this.category = "related_post";
        this.keyword = "RelatedPost";
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            // Records the end of the requested range; for example, start 20 with limit 10 stores
            // 30.
            this.sourceId = start + limit;
            Long userId = AccountManager.getUserId();
            // The related post id is passed as the first argument, with null as the second.
            return Post.fetchUserPosts(relatedPostId, null, userId, start, limit)
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public NetworkCommon.PageResult<Post> run(@NonNull NetworkCommon.PageResult<Post> v) {
                            return v;
                        }

                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                            if (activity != null && activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProgress(progress);
                            }
                        }
                    }).get();

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (PromisedTask.TaskError e) {
            e.printStackTrace();

        } catch (CancellationException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }
}
