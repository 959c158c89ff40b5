package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

/**
 * Lists the posts of the user in listedUserId, optionally filtered by a query, in a staggered grid.
 */
public class MeLooksAdapter extends PfBasePostListAdapter {

    public Long listedUserId = null;

    private String query = null;

    /**
     * One listener is shared by all rows, and the post comes from the clicked view's tag. The
     * activity must be a BaseFbActivity, or the cast throws on click.
     */
    private View.OnClickListener issueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity != null) {
                ((BaseFbActivity) activity).onCircleItClick(view, (Post) view.getTag());
            }
        }
    };

    /**
     * Initialize an instance of MeLooksAdapter
     */
    public MeLooksAdapter(Activity activity, ViewGroup parent, int gridResource, Long userId, PostListListener listener) {
        super(activity, parent, gridResource, null, listener, true);
        this.listedUserId = userId;

        {
            category = "profile_look";
            keyword = "MeLooks";
        }

        // Sets the initial cache key before any page is loaded.
        setQuery((String) null);
    }

    public void setQuery(String query) {
        this.query = query;
        // The key combines user, query and account token, so each combination keeps its own cached
        // pages. A null user or query appears in the key as "null".
        this.setCacheKey(MeLooksAdapter.class.getName() + "_" + listedUserId + "_" + this.query + "_" + AccountManager.getAccountToken());
    }

    /**
     * Binds a post to its view holder and hooks up the circle-it button.
     * @param post A post object to bind.
     * @param position The position of post item.
     * @param viewHolder The view holder of the bound post.
     */
    @Override
    protected void bindItem(final Post post, int position, PostListViewHolder viewHolder) {
        super.bindItem(post, position, viewHolder);
        View issue_btn = viewHolder.issue_btn_circle_it;
        if (issue_btn != null) {
            // The shared issueClickListener reads this tag back to find the post.
            issue_btn.setTag(post);
            issue_btn.setOnClickListener(issueClickListener);
        }
    }

    /** Return the layout manager instance for RecyclerView */
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    /**
     * Return a list of posts retrieved from the backend server.
     * @param startRowId The starting row ID (or offset)
     * @param pageSize The page size.
     * @return The page result containing a list of posts, or null on failure.
     */
    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int startRowId, int pageSize, boolean forcedReload) {
        // Stays null if the request is interrupted, fails or is cancelled, which signals failure
        // to the caller.
        NetworkCommon.PageResult<Post> pr = null;
        try {
            // get() blocks until the request completes.
            pr = NetworkPost.listPostsByUser(listedUserId, query, null, AccountManager.getAccountToken(), startRowId, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public void onError(int errorCode) {
                            super.onError(errorCode);
                            // Besides the default handling, the error reaches the activity only
                            // when it is a BaseActivity.
                            if (activity instanceof BaseActivity)
                                ((BaseActivity) activity).handleError(errorCode);
                        }

                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> result) {
                            return result;
                        }
                    })
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (PromisedTask.TaskError e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        }
        return pr;
    }
}
