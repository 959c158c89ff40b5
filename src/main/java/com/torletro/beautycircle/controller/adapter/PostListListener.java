/*
 * Declares the callbacks a post list adapter reports to its host: errors by id, loading changes,
 * selection of a post, refresh requests, empty and load-complete state, and view attachment.
 */
package com.torletro.beautycircle.controller.adapter;

import android.view.View;

import com.torletro.beautycircle.model.Post;

/**
 * Listener for callbacks of PfBasePostListAdapter.
 */
public interface PostListListener {

    public abstract void onError(int errId);

    public abstract void onLoadingChanged(boolean isLoading);

    public abstract void onPostSelected(Post post);

    public abstract void onRefreshRequested();

    public abstract void onStateChanged(boolean isEmpty, boolean isLoadCompleted);

    public abstract void onEmpty();

    public abstract void onViewAttached(View view);

}
