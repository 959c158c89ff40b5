/*
 * Searches posts by a tag string and lists them in a staggered grid. The constructor chooses the
 * analytics keyword from the kind of tag. Page requests call NetworkSearch.searchPostsByTag with
 * listSource as the tag. When the hosting search activity is picking a post, a click returns that
 * post to the caller instead of doing the base action.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.AccountManager;

/**
 * The adapter of tag search.
 */
public class TagSearchPostListAdapter extends PfBasePostListAdapter {

    public TagSearchPostListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId
            , @NonNull String sourceCategory, @NonNull String listSource
            , @NonNull PostListListener postListUpdateRequestListener, boolean loadAtStartup, @NonNull String tag
    ) throws NullPointerException {
        // The cache key is built from listSource and the viewer id; the tag kind is not included.
        super(activity, parent, layoutId
                , TagSearchPostListAdapter.class.getName() + "_" + listSource + "_" + AccountManager.getUserId()
                , postListUpdateRequestListener, true);
        this.category = sourceCategory;
        this.listSource = listSource;
        // "smart_tags" and "trending_tag" get their own keywords, and any other value falls back
        // to "Search".
        switch (tag) {
            case "smart_tags":
                keyword = "Search_Smart_Tag";
                break;
            case "trending_tag":
                keyword = "Search_Trending_Tag";
                break;
            default:
                keyword = "Search";
                break;
        }
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            // With no listSource, no request is made and the page is null; any exception also
            // gives null.
            if (listSource != null) {
                return NetworkSearch.searchPostsByTag(listSource, start, limit, AccountManager.getUserId()).get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected void onItemClick(Post post) {
        // Clicks are ignored while a page is loading so that a half-loaded list cannot be acted
        // on.
        if (post == null || isLoading()) return;
        if (activity instanceof PfSearchActivity && ((PfSearchActivity) activity).isPickingPost()) {
            ++clickCount;
            Intent data = new Intent();
            // The picked post goes back to the caller as its string form in the "Post" extra with
            // RESULT_OK, and the search activity finishes.
            data.putExtra("Post", post.toString());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            super.onItemClick(post);
        }
    }
}
