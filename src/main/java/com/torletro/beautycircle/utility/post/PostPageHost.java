package com.torletro.beautycircle.utility.post;

import android.view.View;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.PostListDataSource;
import com.torletro.beautycircle.model.Post;

/**
 * The screen a PostPageManager shows its post pages in (PostFragment, BaseWebShopActivity,
 * LiveAudienceActivity). A host that keeps no view timing, empty view or floating window leaves
 * those members as they are here.
 */
public interface PostPageHost {
    BaseActivity getBaseActivity();

    PostListDataSource getDataSource();

    View getPostUnit();

    long getViewStartTime();

    default void setViewStartTime(long time) {
    }

    default long getAccumulatedViewTime() {
        return 0;
    }

    default void setAccumulatedViewTime(long time) {
    }

    void onPostPageShown();

    int getPostPosition();

    default void updateLayoutVisibility(boolean showRefreshView, boolean showEmptyView) {
    }

    String getFeedSource();

    void onPostChanged(Post post);

    default long getFeedId() {
        return 0;
    }

    default void exitPostUnit() {
    }
}
