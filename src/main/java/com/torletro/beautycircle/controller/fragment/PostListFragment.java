/*
 * Abstract base for post list pages, adding a list refresh on top of the promote-register support.
 */
package com.torletro.beautycircle.controller.fragment;

import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;

/**
 * Base class for pages showing a list of posts
 */
public abstract class PostListFragment extends PromoteRegisterFragment {

    public PostListFragment() {
        super();
    }

    public void refreshList() {
        PfPagingArrayAdapter adapter = getAdapter();
        // Calls refresh2 only when the current adapter is a PfBasePostListAdapter or a subclass of
        // it; a null or other adapter is ignored.
        if (adapter != null && PfBasePostListAdapter.class.isAssignableFrom(adapter.getClass())) {
            ((PfBasePostListAdapter)adapter).refresh2();
        }
    }
}
