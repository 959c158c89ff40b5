/*
 * Lists the latest posts for a filter id in a single-column LinearLayoutManager, unlike the grid
 * adapters. Pages come from Post.fetchLatestPosts and are awaited synchronously. bindItem adds
 * three things on top of the base binding: a one-time "review_show" event, a hidden bottom option
 * bar, and a cover that is hidden for default-cover attachments.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.ProductInfoEvent;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ReviewPostListAdapter extends PfBasePostListAdapter {

    private Long filterId = null;
    /**
     * Set by the first bindItem and cleared only by resetReviewShown, so the show event fires once
     * per reset.
     */
    private boolean reviewShown = false;

    public ReviewPostListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId
                                 , @NonNull PostListListener listener, boolean loadAtStartup, long filterId) throws NullPointerException {
        // The cache key holds only the viewer id, so lists built with different filter ids share
        // one key.
        super(activity, parent, layoutId, ReviewPostListAdapter.class.getName() + "_" + AccountManager.getUserId(), listener, loadAtStartup);
        this.filterId = filterId;
    }

    public void resetReviewShown() {
        this.reviewShown = false;
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {

        // Records start + limit; for example, start 0 with limit 20 stores 20.
        this.sourceId = start + limit;

        try {
            return Post.fetchLatestPosts(filterId, start, limit)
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
        } catch (InterruptedException | PromisedTask.TaskError | CancellationException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void bindItem(final Post post, final int index, final PostListViewHolder holder) {
        super.bindItem(post, index, holder);
        if (!reviewShown) {
            reviewShown = true;
            new ProductInfoEvent("review_show");
        }
        // The bottom option bar is always hidden in this list when the layout has it.
        View view = holder.root.findViewById(R.id.issue_bottom_option);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // The adjusted cover panel takes priority, and the plain post cover is used only when the
        // layout lacks the panel.
        view = holder.root.findViewById(R.id.post_cover_adjusted_panel);
        if (view == null) {
            view = holder.root.findViewById(R.id.post_cover);
        }
        // The cover is hidden when any attachment uses the default cover.
        boolean noCoverPicture = false;
        if (post.attachments != null && post.attachments.files != null) {
            for (PostBase.PostAttachmentFile file : post.attachments.files) {
                if (file != null && file.getFileMetadata() != null && file.getFileMetadata().isDefaultCover != null && file.getFileMetadata().isDefaultCover == 1) {
                    noCoverPicture = true;
                    break;
                }
            }
        }
        if (view != null) {
            view.setVisibility(noCoverPicture ? View.GONE : View.VISIBLE);
        }
        bindDescription(holder, post);
    }

}
