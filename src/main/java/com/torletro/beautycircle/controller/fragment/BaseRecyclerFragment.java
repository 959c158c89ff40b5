/*
 * Base fragment for a swipe-to-refresh list with endless paging. onCreateView inflates the layout
 * and wires the swipe listener, and onActivityCreated then builds the FlexibleAdapter over the
 * shared items list and calls the subclass's initData. Both a swipe and the adapter's load-more
 * callback end in the subclass's requestData. Whether a request is made depends on the loading
 * flag and on nextPage.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.pf.common.PfCommon;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerFragment extends Fragment implements FlexibleAdapter.EndlessScrollListener {
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected View rootView;
    protected FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> flexibleAdapter;
    /**
     * The adapter is built over this list, so subclasses add and remove rows through it.
     */
    protected List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();
    private volatile boolean loading;
    /**
     * Set to -1 to fetch as a refresh (first page) or -2 when no pages remain. Any other value
     * lets onLoadMore request a further non-refresh page.
     */
    protected volatile long nextPage = -1;

    abstract protected void initData();

    abstract protected void requestData(boolean isRefresh, boolean showProgress);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
        // The adapter must exist before subclass data setup runs. setupAdapter reads rootView,
        // which onCreateView filled in earlier in the lifecycle.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setBackgroundColor(PfCommon.getContext().getResources().getColor(R.color.bc_background_black_alpha_75));
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style, R.color.bc_color_main_style,
                    R.color.bc_color_main_style, R.color.bc_color_main_style);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
        return rootView;
    }

    protected void setupAdapter() {
        final FragmentActivity activity = getActivity();
        // Without an activity, both flexibleAdapter and recyclerView stay unset.
        if (activity == null) {
            return;
        }

        flexibleAdapter = new FlexibleAdapter<>(items);
        flexibleAdapter.addListener(this)
                .setDisplayHeadersAtStartUp(true)
                .expandItemsAtStartUp()
                .setAnimationOnReverseScrolling(false)
                .setAnimationOnForwardScrolling(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(true)
                .setNotifyChangeOfUnfilteredItems(true)
                .setAnimationEntryStep(true)
                .setAnimationDuration(200L);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(activity));
        recyclerView.setAdapter(flexibleAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Endless scrolling is enabled only after the adapter is attached. Loading at startup
        // makes the adapter call onLoadMore right away, so the first page arrives through
        // requestData.
        flexibleAdapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);
    }

    protected final void refresh() {
        // A swipe during a load is dropped, and the spinner is stopped by hand because no request
        // will clear it.
        if (!isLoading()) {
            requestData(true, false);
        } else if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    protected boolean isLoading() {
        return loading;
    }

    protected void setLoading(final boolean loading) {
        this.loading = loading;
    }

    @Override
    public void noMoreLoad(int position) {
    }

    /**
     * Example: with nextPage at -1, this calls requestData(true, true). With 3 it calls
     * requestData(false, true), and with -2 it ends paging with no new items.
     */
    @Override
    public void onLoadMore(final int currentPage, final int totalItemCount) {
        // While a filter is active, paging ends at once with no items, so the filtered view never
        // fetches.
        if (flexibleAdapter.hasFilter()) {
            flexibleAdapter.onLoadMoreComplete((List) null);
            return;
        }

        if (-2 == nextPage) {
            flexibleAdapter.onLoadMoreComplete((List) null);
        } else {
            boolean isRefresh = -1 == nextPage;
            requestData(isRefresh, true);
        }
    }
}
