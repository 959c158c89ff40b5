/*
 * Shows a staggered-grid list of posts that match a search keyword. Each page request calls
 * NetworkSearch with the keyword, the page range and the signed-in user id, and waits for the
 * result. The result passes through an identity step whose only added behavior is forwarding
 * progress to a BaseActivity.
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
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

/**
 * The adapter of keyword search.
 */
public class KeywordSearchPostListAdapter extends PfBasePostListAdapter {
    private String searchKeyword;

    public KeywordSearchPostListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId
            , @NonNull String keyword, @NonNull PostListListener postListUpdateRequestListener
    ) {
        // The cache key combines the keyword and the viewer id. For example, "lip" with user 42
        // gives the class name followed by "_lip_42"; a null user id is written as "null".
        super(activity, parent, layoutId
                , KeywordSearchPostListAdapter.class.getName() + "_" + keyword + "_" + AccountManager.getUserId()
                , postListUpdateRequestListener, true);
        searchKeyword = keyword;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            // Records the page size in sourceId before the request is made.
            this.sourceId = limit;
            return NetworkSearch.searchPostsByKeyword(searchKeyword, start, limit, AccountManager.getUserId())
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public NetworkCommon.PageResult<Post> run(@NonNull NetworkCommon.PageResult<Post> v) {
                            return v;
                        }

                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProgress(progress);
                            }
                        }
                    }).get();
        } catch (Exception e) {
            Log.e(e);
            e.printStackTrace();
        }

        return null;
    }
}
