/*
 * Lists the posts of one chosen user in a staggered grid. The list has no cache key and no user to
 * show until setUserId is called. Each page request calls NotifyReferenceNetwork.listUserPosts
 * with that user, the viewer id and the page range, and blocks on the result.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NotifyReferenceNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class UserPostListAdapter extends PfBasePostListAdapter {
    /**
     * Null until setUserId is called; loadPageData passes whatever value is present.
     */
    private Long listedUserId = null;

    public UserPostListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId, @NonNull PostListListener listener) throws NullPointerException {
        super(activity, parent, layoutId, null, listener, true);
    }

    /**
     * Also sets the cache key from both ids; for example, user 7 viewed by user 42 gives the class
     * name followed by "_7_42".
     */
    public void setUserId(long userId) {
        listedUserId = userId;
        this.setCacheKey(UserPostListAdapter.class.getName() + "_" + listedUserId + "_" + AccountManager.getUserId());
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            Long myUserId = AccountManager.getUserId();
            // A signed-out viewer is sent as -1 instead of null.
            return NotifyReferenceNetwork.listUserPosts(listedUserId, myUserId != null ? myUserId : -1L, start, limit)
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> x) {
                            return x;
                        }

                        // Only the base progress handling runs; unlike the other adapters, no
                        // activity progress is updated.
                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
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
