/*
 * Loads the paged post list shown as a profile's likes. setPostIds stores the requested ids and
 * builds a cache key from the first id and the current account token. loadPageData then fetches
 * one page for that same first id, blocking until the network task completes. Download progress is
 * passed to the hosting activity when it is a BaseActivity.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The adapter which uses to display a list of likes at Profile view.
 */
public class ProfileLikesAdapter extends ProfilePostListAdapter {

    public ProfileLikesAdapter(Activity activity, ViewGroup parentView, int gridResId, Long[] postIds, PostListListener postListListener) {
        super(activity, parentView, gridResId, postIds, postListListener);
        this.listSource = "profile_likes";
        this.keyword = "MeLikes";
    }

    @Override
    public void setPostIds(Long[] postIds) {
        this.requestedPostIds = postIds;
        // The first id forms the cache key
        Long uid = null;
        if (this.requestedPostIds != null && this.requestedPostIds.length > 0) {
            uid = this.requestedPostIds[0];
        }
        // With ids {42}, the key is the class name followed by "_42_" and the token. A null or
        // empty array puts "null" in place of the id. Including the token keeps cached likes
        // separate per account.
        setCacheKey(ProfileLikesAdapter.class.getName() + "_" + uid + "_" + AccountManager.getAccountToken());
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int index, int count, boolean forceReload) {
        NetworkCommon.PageResult<Post> result = null;

        try {
            // Always pages by the first requested id, so a non-empty array must have been set
            // before loading. get() blocks the calling thread until the fetch and the pass-through
            // step finish.
            result = NetworkPost.fetchPage("Post", this.requestedPostIds[0], AccountManager.getAccountToken(), index, count)
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                            // Hosts that are not a BaseActivity simply receive no progress
                            // updates.
                            if (activity instanceof BaseActivity) {
                                BaseActivity ba = (BaseActivity) activity;
                                ba.updateProgress(progress);
                            }
                        }

                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> object) {
                            return object;
                        }
                    })
                    .get();

        } catch (InterruptedException | PromisedTask.TaskError | CancellationException e) {
            // On interruption, task error or cancellation, the trace is printed and null is
            // returned instead of a page.
            e.printStackTrace();
        }

        return result;
    }

}
