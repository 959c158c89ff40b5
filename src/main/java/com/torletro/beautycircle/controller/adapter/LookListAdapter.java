/*
 * Lists look posts for a region tag held in the inherited brandTag field. The keyword "YMKLook" or
 * "YCNLook" is picked from that tag. The cache key is rebuilt whenever the region changes, so each
 * region and viewer keeps its own cached list. Page loads call Post.fetchPostList with the tag and
 * the viewer id and block until the page arrives.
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
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

/**
 * Loads the look posts of the current salon source.
 */
public class LookListAdapter extends PfBasePostListAdapter {

    public LookListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId, @NonNull PostListListener listener) {
        // A null cache key is passed to super because the key depends on brandTag; updateCacheKey
        // sets it at the end of the constructor.
        super(activity, parent, layoutId, null, listener, true);
        this.setSalonSource(brandTag);
        this.category = "look_salon";
        // Only an exact "YMK" selects the YMK keyword; any other value, including null, selects
        // "YCNLook".
        if ("YMK".equals(brandTag)) {
            this.keyword = "YMKLook";
        }
        else {
            this.keyword = "YCNLook";
        }
        this.updateCacheKey();
    }

    /**
     * Replaces the region and then recomputes the keyword and the cache key in the same way as the
     * constructor.
     */
    public void setRegion(@NonNull String region) {
        this.brandTag = region;
        if ("YMK".equals(brandTag)) {
            this.keyword = "YMKLook";
        }
        else {
            this.keyword = "YCNLook";
        }
        this.updateCacheKey();
    }

    public String getRegion() {
        return this.brandTag;
    }

    private void updateCacheKey() {
        // For example, user 42 with tag "YMK" gives the class name followed by "_42_YMK".
        this.setCacheKey(LookListAdapter.class.getName() + "_" + AccountManager.getUserId() + "_" + this.brandTag);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            // Records the page size in sourceId before the fetch.
            this.sourceId = limit;
            return Post.fetchPostList(null, brandTag, null, AccountManager.getUserId(), start, limit)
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
        } catch (Exception e) {
            Log.e(e);
            e.printStackTrace();
        }

        return null;
    }

}
