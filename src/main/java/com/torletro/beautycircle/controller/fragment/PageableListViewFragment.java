/*
 * Base for fragments that show a paged list, either a ListView or a RecyclerView found under one
 * id, and wires its pull-to-refresh, load-next, header, footer, empty view, scroll-to-top button
 * and create-post button. Subclasses call initListView with the inflated root, then
 * setupCreatePostButton and showEmptyView, and give a PfPagingArrayAdapter to the adapter field.
 * Refresh and load-next gestures reach the adapter through refreshPage and loadNextPage. The
 * adapter reports back through an AdapterCallback, which drives the footer cursor, spinner, empty
 * view and post selection. ScrollHandler serves both list kinds and toggles the scroll-top and
 * create-post buttons as scrolling starts and stops.
 */
package com.torletro.beautycircle.controller.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;

public abstract class PageableListViewFragment extends BaseFragment {
    private static final String TAG = "PageableListViewFragment";

    /**
     * Holds either a ListView or a RecyclerView; later code checks the runtime class before
     * casting, so the other kind only gets the parts that apply to it.
     */
    public ViewGroup listView;
    public PfPagingArrayAdapter<?, ?> adapter;
    public View headerView;
    public View footerView;
    public View scrollTopButton;
    public View createPostButton;
    public BiDirectionSwipeRefreshLayout swipeRefreshLayout;
    public View footerWaitingCursor;
    public View footerPanel;
    /**
     * Message shown in the empty layout when the list is empty without a network error; set by
     * showEmptyView.
     */
    public int emptyTextResId;
    protected boolean hasMoreData;
    /**
     * Kept so a footer panel that is bound later, in onViewAttached, gets the visibility last
     * requested through setFooterPanelVisible.
     */
    private boolean footerVisible = true;
    /**
     * Set when the scroll-top button starts a jump to the top, and cleared once a scroll reaches
     * item 0; while true, setViewVisibleAnimated keeps the button hidden.
     */
    private boolean scrolledToTop = false;
    public View emptyLayout = null;
    protected ScrollHandler scrollListener = new ScrollHandler();

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshPage();
        }
    };

    private final BiDirectionSwipeRefreshLayout.LoadNextListener loadNextListener = new BiDirectionSwipeRefreshLayout.LoadNextListener() {
        @Override
        public void onLoadNext() {
            loadNextPage();
        }
    };

    /**
     * Only ListView targets are handled; for a RecyclerView a tap on the scroll-top button does
     * nothing here.
     */
    private View.OnClickListener scrollTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listView != null && ListView.class.isAssignableFrom(listView.getClass())) {
                scrollListToTop((ListView) listView);
            }
        }
    };

    public View.OnClickListener createPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Records "trending" as the source of the create-post flow; the tap is dropped when
            // the fragment is detached.
            openCreatePostFromSource(activity, "trending");
        }
    };

    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryLoad();
        }
    };

    /**
     * Returns early, leaving all views unset, when the inflater or root is null or the root has no
     * bc_list_view. Call it before setupCreatePostButton and before anything that reads listView
     * or footerWaitingCursor.
     */
    public void initListView(LayoutInflater inflater, View rootView, Integer headerResId, Integer footerResId) {
        if (inflater == null || rootView == null) {
            Log.d(TAG, "The inflater or rootView is null");
            return;
        }

        listView = (ViewGroup) rootView.findViewById(R.id.bc_list_view);
        if (listView == null) {
            Log.d(TAG, "The mListView is null, the rootView: " + rootView);
            return;
        }

        swipeRefreshLayout = (BiDirectionSwipeRefreshLayout) rootView.findViewById(
                R.id.bc_pull_to_refresh_layout);
        // The same listener pair serves a pull down, which refreshes, and a pull up, which loads
        // the next page.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
            swipeRefreshLayout.setOnLoadNextListener(loadNextListener);
        }
        // For a RecyclerView, the header goes into a separate LinearLayout outside the list and no
        // footer is inflated; the footer arrives later through AdapterCallback.onViewAttached.
        if (RecyclerView.class.isAssignableFrom(listView.getClass())) {
            LinearLayout headerLayout = (LinearLayout) rootView.findViewById(
                    R.id.bc_pf_header_layout);
            // Clears any header left by an earlier call, so calling this again does not stack
            // headers. This assumes the layout has bc_pf_header_layout whenever the list is a
            // RecyclerView.
            headerLayout.removeAllViews();
            if (headerResId != null) {
                headerView = inflater.inflate(headerResId, headerLayout, false);
            }
            if (headerResId != null && headerView != null) {
                headerLayout.addView(headerView, 0);
            }
            ((RecyclerView) listView).addOnScrollListener(scrollListener);

        } else {
            if (headerResId != null) {
                headerView = inflater.inflate(headerResId, listView, false);
            }
            if (footerResId != null) {
                footerView = inflater.inflate(footerResId, listView, false);
            }
            // Header and footer are added as non-selectable list rows. The scroll listener is
            // attached only for a ListView; other AbsListView kinds get no listener.
            if (ListView.class.isAssignableFrom(listView.getClass())) {
                if (headerResId != null && headerView != null) {
                    ((ListView) listView).addHeaderView(headerView, null, false);
                }
                if (footerResId != null && footerView != null) {
                    ((ListView) listView).addFooterView(footerView, null, false);
                }
                ((ListView) listView).setOnScrollListener(scrollListener);
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setTarget(listView);
            }
        }

        // In the RecyclerView branch footerView is still null on a first call, so the cursor is
        // only found here for ListView layouts.
        if (footerView != null) {
            footerWaitingCursor = footerView.findViewById(R.id.bc_footer_waiting_cursor);
        }
    }

    public void setFooterPanelVisible(boolean visible) {
        footerVisible = visible;
        if (footerPanel != null) {
            footerPanel.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The spinner change is posted to the UI thread, so callers may be on any thread; if the
     * fragment is detached the request is dropped and not replayed.
     */
    public void setRefreshing(boolean visible) {
        final boolean refreshing = visible;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            }
        });
    }

    /**
     * Posted to the UI thread. Each time the cursor exists, onPageReset runs before the cursor's
     * visibility changes; when the cursor is not yet bound, nothing happens here and
     * onViewAttached applies the saved state later.
     */
    public void setFooterWaiting(final boolean waiting) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (footerWaitingCursor != null) {
                    PageableListViewFragment.this.onPageReset();
                    footerWaitingCursor.setVisibility(waiting ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public PfPagingArrayAdapter<?, ?> getAdapter() {
        return adapter;
    }

    /**
     * Cancels the adapter's pending loads before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.cancelLoadTasks();
        }
        super.onDestroyView();
    }

    /**
     * When add different list implement in children fragments
     */

    protected void onLoadComplete() {
    }

    protected boolean isPagingEnabled() {
        return false;
    }

    /**
     * Ignored while the adapter is loading, so repeated pulls do not start overlapping refreshes.
     */
    public void refreshPage() {
        PfPagingArrayAdapter<?, ?> adapter = getAdapter();
        if (adapter != null && !adapter.isLoading()) {
            adapter.refresh();
        }
    }

    public void onPageReset() {
    }

    /**
     * The bottom bar asks the page to go back to its top; a page that does so itself returns true,
     * otherwise the bar scrolls the list.
     */
    public boolean handleScrollToTop() {
        return false;
    }

    /** The page's tab was tapped again while shown: the page reloads. */
    public void onTabReselected() {
        refreshPage();
    }

    /**
     * On first use, before any refresh, this does a full refresh. After that it only marks the
     * adapter as having more data.
     */
    public void loadNextPage() {
        PfPagingArrayAdapter<?, ?> adapter = getAdapter();
        if (adapter != null) {
            if (!adapter.isRefreshed()) {
                adapter.refresh();
            } else {
                adapter.setHasMore(true);
            }
        }
    }

    /**
     * Connects adapter events to this fragment's views. All UI changes go through setRefreshing,
     * setFooterWaiting and updateEmptyView, which switch to the main thread themselves.
     */
    public class AdapterCallback implements PostListListener {
        /**
         * Last loading state reported by the adapter, reapplied in onViewAttached when a new
         * footer view is bound.
         */
        private boolean footerWaiting = false;

        @Override
        public void onRefreshRequested() {
            // The footer cursor is shown only when the pull-to-refresh spinner is not already
            // running, so a pull shows one indicator, not two.
            if (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()) {
                setFooterWaiting(true);
            }
        }

        @Override
        public void onEmpty() {
            Log.d(PageableListViewFragment.this.getClass().getSimpleName());
            setRefreshing(false);
            // An empty result stops the spinner and re-evaluates the scroll-top button against the
            // current list position.
            updateScrollTopButton(listView, scrollTopButton);
        }

        @Override
        public void onStateChanged(boolean empty, boolean isNetworkError) {
            Log.d(PageableListViewFragment.this.getClass().getSimpleName(), ": ", empty);
            updateEmptyView(empty, isNetworkError);
        }

        @Override
        public void onLoadingChanged(boolean loading) {
            this.footerWaiting = loading;
            Log.d(PageableListViewFragment.this.getClass().getSimpleName(), ": ", loading);
            setFooterWaiting(loading);
        }

        @Override
        public void onError(int code) {
            Log.d(PageableListViewFragment.this.getClass().getSimpleName(), ": ", code);
        }

        @Override
        public void onPostSelected(Post post) {
            // Null posts are ignored, and the selection is forwarded only when the host activity
            // is a BaseArcMenuActivity.
            if (post == null) {
                return;
            }
            Log.d(PageableListViewFragment.this.getClass().getSimpleName(), ": ", post.postId);
            final Activity activity = getActivity();
            if (activity instanceof BaseArcMenuActivity) {
                ((BaseArcMenuActivity) activity).onPostSelected(post);
            }
        }

        /**
         * The adapter supplies the footer row here, replacing any footer from initListView. The
         * cursor and panel are found again in it, and the saved panel visibility and loading state
         * are reapplied.
         */
        @Override
        public void onViewAttached(View footerView) {
            PageableListViewFragment.this.footerView = footerView;
            if (PageableListViewFragment.this.footerView != null) {
                footerWaitingCursor = PageableListViewFragment.this.footerView
                        .findViewById(R.id.bc_footer_waiting_cursor);
                footerPanel = PageableListViewFragment.this.footerView
                        .findViewById(R.id.bc_footer_panel);
                if (footerPanel != null) {
                    footerPanel.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
                }
            }
            setFooterWaiting(footerWaiting);
        }
    }

    /**
     * Stores the three flags in inherited state that ScrollHandler reads later. The scroll-top
     * button starts invisible, so scrollTopButton must be assigned before this call to receive its
     * click listener.
     */
    public void setupCreatePostButton(View root, boolean hasFooterPanel, boolean createPostBtnVisible, boolean showsBottomBar) {
        this.showsBottomBar = showsBottomBar;
        this.hasFooter = hasFooterPanel;
        this.keepAlive = createPostBtnVisible;

        if (scrollTopButton != null) {
            scrollTopButton.setVisibility(View.INVISIBLE);
            scrollTopButton.setOnClickListener(scrollTopClickListener);
        }
        createPostButton = root.findViewById(R.id.create_post_btn);
        if (createPostButton != null) {
            // The create-post button shows only when the caller asks for it and the build is one
            // of the two flavors checked here; in all other cases it is hidden.
            if (this.keepAlive == false) {
                createPostButton.setVisibility(View.GONE);
            } else if (PackageUtils.isYmkFlavor() ||
                PackageUtils.isYcpFlavor()) {
                createPostButton.setVisibility(View.VISIBLE);
                createPostButton.setOnClickListener(createPostClickListener);
            } else {
                createPostButton.setVisibility(View.GONE);
            }
        }
    }

    private void scrollListToTop(final ListView list) {
        if (list == null) {
            return;
        }
        // Example: if the first visible row is 20, the list first jumps to row 4, then
        // smooth-scrolls to 0. After 300 ms it snaps to 0, which ends at the top even if the
        // smooth scroll has not finished. From row 3 or less it only smooth-scrolls.
        int y = list.getFirstVisiblePosition();
        scrolledToTop = true;
        if (y > 4) { // First N items
            list.setSelection(4); // Scroll to init position
        }
        list.smoothScrollToPosition(0); // Smooth scroll to 0
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                list.setSelection(0);
            }
        }, 300);
    }

    /**
     * Showing fades the view in from alpha 0 over 300 ms, but only when it was not already
     * visible; hiding is immediate and uses INVISIBLE.
     */
    protected void setViewVisibleAnimated(View view, boolean visible) {
        if (scrolledToTop) {
            visible = false;
        }
        if (visible) {
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(view, "alpha", 0.f, 1.0f).setDuration(300).start();
            }
        } else {
            if (view != null && view.getVisibility() != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posted to the button so it runs on the UI thread after pending layout. The check applies
     * only to a ListView.
     */
    public void updateScrollTopButton(final View list, final View scrollTopBtn) {
        if (list == null || scrollTopBtn == null) {
            return;
        }
        scrollTopBtn.post(new Runnable() {
            @Override
            public void run() {
                if (ListView.class.isAssignableFrom(listView.getClass())) {
                    // The button hides while the first visible position is below header count plus
                    // one. With one header, positions 0 and 1 hide it and position 2 or later
                    // shows it.
                    if (((ListView) list).getFirstVisiblePosition() < ((ListView) list).getHeaderViewsCount() + 1) {
                        scrollTopBtn.setVisibility(View.GONE);
                    } else {
                        scrollTopBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * One handler serves both list kinds. The state callbacks set isScrolling, and position
     * callbacks only change the scroll-top button while a scroll is in progress.
     */
    protected class ScrollHandler extends RecyclerView.OnScrollListener implements AbsListView.OnScrollListener {

        private boolean isScrolling = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                Log.w(TAG, "[onScrolled] LayoutManager is null.");
                return;
            }

            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = 0;
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // A staggered grid reports one first-visible position per span, and the smallest
                // is used; for example, spans reporting 3 and 1 give 1.
                int[] firstVisibleItems = staggeredLayoutManager.findFirstVisibleItemPositions((int[]) null);
                firstVisibleItem = Integer.MAX_VALUE;

                for(int i : firstVisibleItems) {
                    firstVisibleItem = Math.min(firstVisibleItem, i);
                }
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
            }

            handleScrollPosition(firstVisibleItem, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            updateCreatePostVisibility(newState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            handleScrollPosition(firstVisibleItem, visibleItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            updateCreatePostVisibility(scrollState);
        }

        private void handleScrollPosition(int firstVisibleItem, int totalItemCount) {
            // Position reports that arrive when the list is idle, is empty, or has no scroll-top
            // button are ignored.
            if (!isScrolling || totalItemCount <= 0 || scrollTopButton == null) {
                return;
            }

            // Reaching item 0 ends the scrolledToTop hold, so later scrolls away from the top can
            // show the button again.
            if (firstVisibleItem == 0) {
                scrolledToTop = false;
                setViewVisibleAnimated(scrollTopButton, false);
            } else {
                setViewVisibleAnimated(scrollTopButton, true);
            }
        }

        public void updateCreatePostVisibility(int scrollState) {
            // Any non-idle state counts as scrolling. While the list moves, the create-post button
            // becomes INVISIBLE, so it keeps its layout space, and it shows again when the list is
            // idle, under the same flag and flavor rules as setupCreatePostButton.
            isScrolling = (scrollState == SCROLL_STATE_IDLE) ? false : true;
            if (createPostButton != null) {
                if (!keepAlive) {
                    createPostButton.setVisibility(View.GONE);
                } else if (PackageUtils.isYmkFlavor() ||
                    PackageUtils.isYcpFlavor()) {
                    createPostButton.setVisibility(
                            isScrolling ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * The source goes into a static field of the usage-event class after the flow starts, so the
     * last caller's source is the one kept.
     */
    public void openCreatePostFromSource(Activity activity, String from) {
        Intents.startCreatePostFlow(activity, true);
        BC_CreatePost_From_UsageEvent.source = from;
    }

    public void openCreatePost() {
        Intents.startCreatePostActivity(getActivity(), null, false);
    }

    /**
     * Must run before updateEmptyView has any effect, since that method does nothing while
     * emptyLayout is null.
     */
    public void showEmptyView(View rootLayout, int emptyResId, boolean showRetry) {
        emptyLayout = rootLayout.findViewById(R.id.empty_layout);
        emptyTextResId = emptyResId;
        DialogUtils.setupEmptyLayout(emptyLayout, emptyResId, showRetry, retryClickListener);
    }

    /**
     * Unlike refreshPage, this does not check whether the adapter is already loading.
     */
    public void retryLoad() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void updateEmptyView(boolean visible, boolean isNetworkCuttingOff) {
        if (emptyLayout == null) {
            return;
        }
        // A network error takes precedence over the page's own empty message.
        if (isNetworkCuttingOff) {
            DialogUtils.setEmptyLayoutMessage(emptyLayout, R.string.bc_error_network_off);
        } else {
            DialogUtils.setEmptyLayoutMessage(emptyLayout, emptyTextResId);
        }

        final boolean isEmpty = visible;
        // Only the visibility change is posted to the main thread; the message is set on the
        // calling thread.
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code, with data attached, is handled. A non-empty
        // "picker_result" list starts the create-post screen with those images; an empty or
        // missing list does nothing.
        if (requestCode == 48170 &&
                resultCode == Activity.RESULT_OK && data != null) {

            ArrayList<String> result = data.getStringArrayListExtra("picker_result");
            if (result != null && !result.isEmpty()) {
                Intents.startCreatePostWithImages(getActivity(),
                    -1L,
                    result,
                    null,
                    true,
                    null,
                    null,
                    null,
                    null);
            }
        }
    }

}
