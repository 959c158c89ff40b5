/*
 * Drives an app's bottom tab bar: it wires tab taps to selection, reselection and per-tab actions,
 * and shows alert dots on the Me and Notifications tabs. It also slides the bar and a shadow view
 * out of sight as attached lists or scroll views scroll, and animates them back when scrolling
 * stops. Hosts register scroll views with attachScrollTarget, pairing each with an optional
 * scroll-to-top button. Skip flags and the first visible item are tracked across scroll callbacks
 * so that the bar follows the content. Tab changes pass through a host-supplied TabFilter, and the
 * Home tab can emit show-log events.
 */
package com.torletro.beautycircle.controller.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.BHomeLog;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.view.widgetpool.common.ObservableScrollView;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class BottomBarFragment extends Fragment {
    /**
     * Stored int that marks the Me alert as seen: a value above 0 hides the dot, and tapping the
     * Me tab writes 1.
     */
    private static final String PREF_KEY_ME_NEW_ALERT_STATUS = "PREF_KEY_ME_NEW_ALERT_STATUS";

    private View bottomBar;
    private View discoverTab;
    private View searchTab;
    private View addTab;
    private View writePostTab;
    private View notificationsTab;
    private View meTab;
    private View shopTab;
    private View secondaryBar;

    private View shadowView;
    /**
     * Starts true; while set, scroll-driven bar movement and non-forced restores do nothing, and
     * only the forced restore from showBottomBar still animates.
     */
    private boolean barLocked = true;
    /**
     * Set by scrollToTop for ListView and RecyclerView targets so the top button stays hidden
     * while the jump is running; cleared once scrolling reaches the first rows again.
     */
    private boolean skipAutoHide;
    /**
     * Maps each attached scroll view to its scroll-to-top button, which may be null; keys are
     * ordered by the difference of their hash codes and looked up by that order.
     */
    private final TreeMap<View, View> anchorMap = new TreeMap<View, View>(new Comparator<View>() {
        @Override
        public int compare(View v1, View v2) {
            if (v1 == null || v2 == null)
                return 0;
            return v1.hashCode() - v2.hashCode();
        }
    });

    /**
     * A null filter means taps on Home, Search, Shop, Add, Notifications and Me never change the
     * selection.
     */
    private TabFilter tabFilter;
    private Runnable addReselectAction, addAction, writePostAction;
    /**
     * Static, so the count is shared across all instances; it counts long presses on the Me tab
     * and is reset by taps on the Home, Search, Shop and Add tabs.
     */
    static int longClickCount;
    private static final String TAG = "BottomBarFragment";

    // Set to true once the recycler view reports a scroll state change
    public boolean scrolling;

    /**
     * selectTab turns each value into a tab view id; Empty resolves to an id that no tab carries,
     * so every tab ends up deselected.
     */
    public static enum Tab {
        Empty,
        Home,
        Search,
        Shop,
        Add,
        Notifications,
        Me
    }

    /**
     * Returning false for a tapped tab leaves the current selection unchanged.
     */
    public static interface TabFilter {
        boolean accepts(Tab tab);
    }

    // Provides a general event listener that tracks the scrolling of ListView, RecyclerView and ObservableScrollView.
    public static abstract class ScrollTracker extends RecyclerView.OnScrollListener implements
            AbsListView.OnScrollListener, ObservableScrollView.OnScrollChangeListener {

        /**
         * offsetX and offsetY are the running scroll distance; lastX, lastY and lastChild remember
         * the first child and its position at the previous event.
         */
        private int offsetX = 0, offsetY = 0;
        private float lastX = 0, lastY = 0;
        private View lastChild = null;

        /**
         * Estimates scroll distance from how far the first child moved, e.g. the same child going
         * from y=100 to y=80 adds 20 to offsetY and reports onScrollChanged(null, 0, 20, 0, 0).
         * When the first child is a different view, only the snapshot is updated, so movement
         * across that switch is not counted. An empty group returns without touching any state.
         */
        private void trackScroll(final ViewGroup view) {

            // Track the scrolling offset by using the first visible item in ListView or RecyclerView.
            // If the first visible item is changed then the event is skipped.

            final int originalOffsetX = offsetX;
            final int originalOffsetY = offsetY;
            View originalChild = lastChild;
            float originalVisibleChildX = lastX;
            float originalVisibleChildY = lastY;

            if (view.getChildCount() <= 0)
                return;
            lastChild = view.getChildAt(0);
            lastX = lastChild.getX();
            lastY = lastChild.getY();

            if (lastChild != originalChild) {
                // The first visible item is changed.
                return;
            }
            offsetX += (int)(originalVisibleChildX - lastX);
            offsetY += (int)(originalVisibleChildY - lastY);
            // The view argument is null because the source may be a ListView or a RecyclerView,
            // neither of which is an ObservableScrollView.
            onScrollChanged(null, offsetX, offsetY, originalOffsetX, originalOffsetY);
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int state) {
            // Converts RecyclerView states to the AbsListView constants so that subclasses handle
            // a single set of values; unknown states pass through unchanged.
            switch (state) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                    break;
                default:
                    break;
            }
            onScrollStateChanged((ObservableScrollView)null, state);
        }

        @Override
        public void onScrolled(final RecyclerView view, int newX, int newY) {
            trackScroll(view);
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, int state) {
            // AbsListView states already use the target constants, so every value passes through
            // unchanged into the shared callback.
            switch (state) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    state = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                    break;
                default:
                    break;
            }
            onScrollStateChanged((ObservableScrollView)null, state);
        }

        @Override
        public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            trackScroll(view);
        }
    };
    /**
     * Extra trackers that receive the same events as the list and recycler listeners, before the
     * bar logic runs; ordered by hash code difference, like anchorMap.
     */
    private final TreeSet<ScrollTracker> scrollListeners = new TreeSet<ScrollTracker>(
            new Comparator<ScrollTracker>() {
        @Override
        public int compare(ScrollTracker l1, ScrollTracker l2) {
            if (l1 == null || l2 == null)
                return 0;
            return l1.hashCode() - l2.hashCode();
        }
    });

    /**
     * The fifth long press on Me, counted since the last reset, turns developer mode on when the
     * host is a BaseActivity; the counter goes back to 0 at five whatever the host type. Returning
     * false leaves the long press unconsumed.
     */
    protected View.OnLongClickListener devModeClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ++longClickCount;
            if (longClickCount == 5) {
                Activity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    DeveloperUtils.setDeveloperMode(true);
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.showMessage(getString(R.string.bc_developmode_text));
                    baseActivity.onDeveloperModeChanged();
                }
                longClickCount = 0;
            }
            return false;
        }
    };

    public BottomBarFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bottomBar = inflater.inflate(R.layout.bc_fragment_bottombar_black, container, false);
        // Binding happens on every view creation, so the tab fields always refer to the current
        // layout.
        bindTabViews(bottomBar);
        return bottomBar;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sign-in state may change while the fragment is paused, so the Shop and Search visibility
        // is recomputed on every resume.
        refreshLoginTabs();
    }

    /**
     * Each tab is optional in the layout; missing ones stay null, and later methods null-check
     * them before use.
     */
    private void bindTabViews(View bottomBar) {
        discoverTab = bottomBar.findViewById(R.id.bottom_bar_tab_discover);
        if (discoverTab != null)
            discoverTab.setOnClickListener(discoverClickListener);
        searchTab = bottomBar.findViewById(R.id.bottom_bar_tab_search);
        if (searchTab != null)
            searchTab.setOnClickListener(searchClickListener);
        shopTab = bottomBar.findViewById(R.id.bottom_bar_tab_shop);
        if (shopTab != null)
            shopTab.setOnClickListener(shopClickListener);
        addTab = bottomBar.findViewById(R.id.bottom_bar_tab_add);
        if (addTab != null)
            addTab.setOnClickListener(addClickListener);
        writePostTab = bottomBar.findViewById(R.id.bottom_bar_tab_write_post);
        if (writePostTab != null)
            writePostTab.setOnClickListener(writePostClickListener);
        notificationsTab = bottomBar.findViewById(R.id.bottom_bar_tab_notifications);
        if (notificationsTab != null)
            notificationsTab.setOnClickListener(notificationsClickListener);
        meTab = bottomBar.findViewById(R.id.bottom_bar_tab_me);
        if (meTab != null) {
            meTab.setOnClickListener(meClickListener);
            meTab.setOnLongClickListener(devModeClickListener);
            refreshMeAlert();
        }
    }

    /**
     * With no stored value the default 0 counts as not yet viewed, so the Me dot is shown until
     * the Me tab is tapped.
     */
    private void refreshMeAlert() {
        boolean isViewed = BeautyCircleLogger.getInstance().getInt(
                PREF_KEY_ME_NEW_ALERT_STATUS, 0) > 0;
        setMeAlertVisible(!isViewed);
    }

    private void setMeAlertVisible(boolean visible) {
        if (meTab != null) {
            // Expects the Me tab layout to contain the alert view.
            View meAlertCircle = meTab.findViewById(R.id.bc_me_new_alert);
            meAlertCircle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The actions are stored even when the layout has no Add tab; GONE also frees the tab's space
     * in the bar.
     */
    public void setAddTab(boolean visible, Runnable reselectAction, Runnable action) {
        if (addTab != null) {
            addTab.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        addReselectAction = reselectAction;
        addAction = action;
    }

    public void setWritePostTab(boolean visible, Runnable action) {
        if (writePostTab != null) {
            writePostTab.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        writePostAction = action;
    }

    /**
     * Looked up lazily in the activity layout and cached; it stays null while the fragment is
     * detached.
     */
    private View getShadowView() {
        if (shadowView == null && getActivity() != null)
            shadowView = getActivity().findViewById(R.id.fragment_bottombar_shadow);
        return shadowView;
    }

    /**
     * dy is the change in content position: content moving up gives a negative dy, which raises
     * translationY and pushes the bar down. The result is clamped to [0, height], e.g. height 150,
     * translation 140, dy -30 gives 170, which is clamped to 150 (fully hidden). The shadow gets
     * the same translation.
     */
    private void scrollBottomBar(float dy) {
        if (barLocked) {
            return;
        }

        if (bottomBar == null) {
            return;
        } else {
            float newTransY = bottomBar.getTranslationY() - dy;
            if (newTransY < 0f) {
                newTransY = 0f;
            } else if (newTransY > bottomBar.getHeight()) {
                newTransY = bottomBar.getHeight();
            }
            bottomBar.setTranslationY(newTransY);
            getShadowView().setTranslationY(newTransY);
        }
    }

    public void showBottomBar() {
        restoreBottomBar(true);
    }

    /**
     * Returns when the bar is already fully shown. A non-forced restore also leaves a fully hidden
     * bar hidden and only brings back a partly hidden one; a forced restore animates from any
     * hidden amount. A separate animator is loaded for the shadow because one animator instance
     * drives one target.
     */
    private void restoreBottomBar(boolean force) {
        if (barLocked && !force)
            return;
        float y = bottomBar.getTranslationY();
        if (y<=0f || (!force && y>=bottomBar.getHeight()))
            return;
        Animator anim = AnimatorInflater.loadAnimator(getActivity(),
                R.animator.bc_anim_restore_bottom_bar);
        anim.setTarget(bottomBar);
        anim.start();
        anim = AnimatorInflater.loadAnimator(getActivity(),
                R.animator.bc_anim_restore_bottom_bar);
        anim.setTarget(getShadowView());
        anim.start();
    }

    public void selectTab(Tab tab, boolean report) {
        // The tab view is found in the whole activity by its id, and updateTabSelection then
        // matches it by reference against the bound tab fields.
        int resId =
                tab == Tab.Home ? R.id.bottom_bar_tab_discover :
                tab == Tab.Search ? R.id.bottom_bar_tab_search :
                tab == Tab.Shop ? R.id.bottom_bar_tab_shop :
                tab == Tab.Add ? R.id.bottom_bar_tab_add :
                tab == Tab.Notifications ? R.id.bottom_bar_tab_notifications :
                tab == Tab.Me ? R.id.bottom_bar_tab_me :
                android.R.id.empty;
        Activity activity = getActivity();
        if (activity != null)
            updateTabSelection(activity.findViewById(resId), report);

        // Only in that app flavor does the host get told whether Add or some other tab was
        // selected.
        if (PackageUtils.isYmkFlavor()) {
            if (activity instanceof BaseActivity) {
                if (tab == Tab.Add) {
                    ((BaseActivity) activity).onAddTabSelected();
                } else {
                    ((BaseActivity) activity).onOtherTabSelected();
                }
            }
        }
    }

    public void setTabFilter(TabFilter tabFilter) {
        this.tabFilter = tabFilter;
    }

    /** A tab was tapped since the start screen last read this; it clears it. */
    public boolean tabClicked;

    /**
     * Exactly the tab whose reference equals the given view becomes selected; a null or unknown
     * view deselects all of them. Both the tap handlers and selectTab route through here.
     */
    private void updateTabSelection(View tab, boolean report) {
        // The tap handlers pass report false; selectTab passes what its caller asks.
        if (!report) {
            tabClicked = true;
        }
        updateTabState(discoverTab, discoverTab == tab, report);
        updateTabState(searchTab, searchTab == tab, report);
        updateTabState(shopTab, shopTab == tab, report);
        updateTabState(addTab, addTab == tab, report);
        updateTabState(notificationsTab, notificationsTab == tab, report);
        updateTabState(meTab, meTab == tab, report);
    }

    /**
     * Log events come only from the Home tab, and only when it is selected and report is true.
     * Trending and following each send two events, the second tagged with the search button only
     * when signed in; shop sends one.
     */
    private void updateTabState(View tab, boolean selected, boolean report) {
        if (tab != null) {
            tab.setSelected(selected);
            if (tab == discoverTab && selected && report) {
                if (DiscoverFragment.tabMode == Intents.TabMode.TRENDING_MODE) {
                    new BHomeLog("show", "trending", null, false, 0L);
                    new BHomeLog("show", "trending", NetworkService.isSignedIn() ? "search_btn" : null, false, 0L);
                } else if (DiscoverFragment.tabMode == Intents.TabMode.SHOP_MODE) {
                    new BHomeLog("show", "shop", null, false, 0L);
                } else {
                    new BHomeLog("show", "following", null, false, 0L);
                    new BHomeLog("show", "following", NetworkService.isSignedIn() ? "search_btn" : null, false, 0L);
                }
            }
        }
    }

    /**
     * lastFirstVisible and lastOffsetY hold the first visible position and its child's top from
     * the previous event; tracking is true only between a non-idle state and the next idle.
     */
    private final AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
        private int lastFirstVisible = -1;
        private float lastOffsetY = -1f;
        private boolean tracking;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (ScrollTracker tracker : scrollListeners) {
                tracker.onScrollStateChanged(view, scrollState);
            }
            // When scrolling stops, tracking ends and a partly hidden bar is animated back.
            if (scrollState == SCROLL_STATE_IDLE) {
                tracking = false;
                restoreBottomBar(false);
            } else if (view != null) {
                tracking = true;
                // Taking a fresh snapshot when scrolling starts means the first onScroll measures
                // from where the gesture began.
                lastFirstVisible = view.getFirstVisiblePosition();
                View child = view.getChildAt(0);
                lastOffsetY = child == null ? 0 : child.getY();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (ScrollTracker tracker : scrollListeners) {
                tracker.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // onScroll events that arrive without a preceding non-idle state, such as those after
            // layout, are ignored.
            if (!tracking || visibleItemCount <= 0)
                return;
            float newOffsetY = view.getChildAt(0).getY();
            // A first child whose top is at or below the list top means the list sits at its top,
            // so the bar is not moved.
            if (newOffsetY >= 0)
                return;
            // Offsets are comparable only for the same first item; when the item changes, the bar
            // holds still for one event while the snapshot moves on.
            if (lastFirstVisible == firstVisibleItem) {
                // Same child, dispatch offset
                scrollBottomBar(newOffsetY - lastOffsetY);
            }
            if (anchorMap.containsKey(view)) {
                View tab = anchorMap.get(view);
                // Set top button visibility
                boolean visible = false;
                // The top button appears once the first visible item is past the headers plus one
                // row, e.g. with 2 headers, positions 0 to 2 hide it and clear skipAutoHide, and
                // position 3 shows it.
                if (firstVisibleItem < ((ListView)view).getHeaderViewsCount() + 1)
                    skipAutoHide = false;
                else
                    visible = true;
                setTabVisibility(tab, visible);
            }
            lastFirstVisible = firstVisibleItem;
            lastOffsetY = newOffsetY;
        }
    };

    /**
     * Mirrors the list listener for RecyclerView, with the first visible position taken from the
     * layout manager.
     */
    private final RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        private int lastFirstVisible = -1;
        private float lastOffsetY = -1f;
        private boolean tracking;

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            scrolling = true;
            for (ScrollTracker tracker : scrollListeners) {
                tracker.onScrollStateChanged(view, newState);
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                tracking = false;
                restoreBottomBar(false);
            } else if (view != null) {
                tracking = true;
                lastFirstVisible = firstVisiblePosition(view);
                View child = view.getChildAt(0);
                lastOffsetY = child == null ? 0 : child.getY();
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int firstVisibleItem = firstVisiblePosition(view);
            RecyclerView.LayoutManager mgr = view.getLayoutManager();
            if (mgr == null) {
                Log.d(TAG, "[onScrolled] GridLayoutManager is null.");
                return;
            }

            // This is the total item count from the layout manager, so the check below only rules
            // out an empty adapter.
            final int visibleItemCount = mgr.getItemCount();

            for (ScrollTracker tracker : scrollListeners) {
                tracker.onScrolled(view, dx, dy);
            }

            if (!tracking || visibleItemCount <= 0)
                return;
            float newOffsetY = view.getChildAt(0).getY();
            if (newOffsetY >= 0)
                return;
            if (lastFirstVisible == firstVisiblePosition(view)) {
                // Same child, dispatch offset
                scrollBottomBar(newOffsetY - lastOffsetY);
            }
            // Unlike the list version, this always asks for the button to be shown;
            // setTabVisibility still hides it while skipAutoHide is set, and reaching position 0
            // clears that flag.
            if (anchorMap.containsKey(view)) {
                View tab = anchorMap.get(view);
                // Reaching the first row clears skipAutoHide.
                if (firstVisibleItem < 1)
                    skipAutoHide = false;
                // Set top button visibility
                setTabVisibility(tab, true);
            }
            lastFirstVisible = firstVisibleItem;
            lastOffsetY = newOffsetY;
        }

        // LinearLayoutManager and its subclasses report the first visible position directly. For a
        // staggered grid, the smallest position across spans is used, e.g. spans at [4, 2, 5] give
        // 2. Any other layout manager yields 0.
        private int firstVisiblePosition(RecyclerView view) {
            int firstVisibleItem = 0;
            final RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredMgr = (StaggeredGridLayoutManager) layoutManager;
                int[] spanPos = staggeredMgr.findFirstVisibleItemPositions(new int[staggeredMgr.getSpanCount()]);
                firstVisibleItem = Integer.MAX_VALUE;
                for (int pos : spanPos)
                    firstVisibleItem = Math.min(firstVisibleItem, pos);
            }
            return firstVisibleItem;
        }
    };

    /**
     * Scroll views have no items, so the bar follows raw pixel deltas: oldY 100 to y 130 gives dy
     * -30, and the bar slides 30 pixels down. An idle state restores a partly hidden bar.
     */
    private final ObservableScrollView.OnScrollChangeListener scrollViewListener = new ObservableScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollStateChanged(ObservableScrollView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                restoreBottomBar(false);
            }
        }

        @Override
        public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY) {
            scrollBottomBar(oldY - y);
        }
    };

    /**
     * A shown button fades in over 300 ms only when it was not already visible, and it hides the
     * secondary bar. Hiding is immediate and uses INVISIBLE, so a GONE button becomes INVISIBLE.
     */
    protected void setTabVisibility(View tab, boolean visble) {
        // The tab stays hidden while skipAutoHide is set.
        visble = skipAutoHide ? false: visble;

        if (visble) {
            if (tab != null && tab.getVisibility() != View.VISIBLE) {
                tab.setVisibility(View.VISIBLE);
                ObjectAnimator objAnim = ObjectAnimator.ofFloat(tab, "alpha", 0f, 1f);
                objAnim.setDuration(300).start();
                DiscoverFragment.setViewVisibility(secondaryBar, false);
            }
        } else {
            if (tab != null && tab.getVisibility() != View.INVISIBLE) {
                tab.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the secondary bar again and, if no button is given, uses the one attached to the view.
     * A ListView jumps to position 0 and then settles smoothly, with its button set GONE. A
     * RecyclerView jumps to 0 and then flings at the maximum upward velocity. skipAutoHide is set
     * for both so the button stays hidden during the jump; an ObservableScrollView only scrolls to
     * 0.
     */
    protected void scrollToTop(View view, View tab) {
        if (secondaryBar != null)
            DiscoverFragment.setViewVisibility(secondaryBar, true);

        if (tab == null)
            tab = anchorMap.get(view);
        if (view instanceof ListView) {
            skipAutoHide = true;

            ListView lv = (ListView)view;
            if (tab != null)
                tab.setVisibility(View.GONE);
            lv.setSelection(0);
            lv.smoothScrollToPositionFromTop(0, 0);
        } else if (view instanceof ObservableScrollView) {
            view.scrollTo(0, 0);
        } else if (view instanceof RecyclerView){
            skipAutoHide = true;

            final RecyclerView rv = (RecyclerView)view;
            rv.scrollToPosition(0);

            // Fling upward at the maximum velocity
            rv.startNestedScroll(RecyclerView.SCROLL_AXIS_VERTICAL);
            final int flingMax = ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity();
            rv.fling(0, -flingMax);
            rv.setNestedScrollingEnabled(true);
        }
    }

    protected void scrollCurrentToTop() {
        // The host is cast to BaseArcMenuActivity; only a PageableListViewFragment as the current
        // fragment is scrolled.
        BaseArcMenuActivity activity = (BaseArcMenuActivity)getActivity();
        if (activity == null) {
            return;
        }
        BaseFragment bFragment = activity.getCurrentFragment();
        if (bFragment instanceof PageableListViewFragment) {
            PageableListViewFragment lvFragment = (PageableListViewFragment)bFragment;
            // Skip if the fragment handles it itself.
            if (lvFragment.handleScrollToTop()) {
                return;
            }
            scrollToTop((View)lvFragment.listView, null);
        }
    }

    protected View.OnClickListener anchorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every attached view whose button is the tapped view is scrolled to the top, so one
            // button may serve several views.
            for (Map.Entry<View, View> e : anchorMap.entrySet()) {
                if (v.equals(e.getValue()) && e.getKey() != null) {
                    scrollToTop(e.getKey(), v);
                }
            }
        }
    };

    protected View.OnClickListener discoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            longClickCount = 0;
            // Tapping the already selected Home tab scrolls the current page to the top instead of
            // changing the selection.
            if (v.isSelected()) {
                scrollCurrentToTop();
                return;
            }
            if (tabFilter != null && tabFilter.accepts(Tab.Home))
                updateTabSelection(v, false);
        }
    };

    protected View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            longClickCount = 0;
            if (tabFilter != null && tabFilter.accepts(Tab.Search))
                updateTabSelection(v, false);
        }
    };

    protected View.OnClickListener shopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            longClickCount = 0;
            // Reselecting Shop notifies the current list fragment and then still falls through to
            // the filter check below.
            if (v.isSelected()) {
                BaseArcMenuActivity activity = (BaseArcMenuActivity)getActivity();
                if (activity != null) {
                    BaseFragment bFragment = activity.getCurrentFragment();
                    if (bFragment instanceof PageableListViewFragment) {
                        PageableListViewFragment lvFragment = (PageableListViewFragment)bFragment;
                        lvFragment.onTabReselected();
                    }
                }
            }
            if (tabFilter != null && tabFilter.accepts(Tab.Shop))
                updateTabSelection(v, false);
        }
    };

    protected View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            longClickCount = 0;
            // Reselecting Add runs the optional reselect action; a first tap runs addAction before
            // the filter is asked, so the action runs even when the filter rejects the tab.
            if (v.isSelected()) {
                if (addReselectAction != null)
                    addReselectAction.run();
                return;
            }
            addAction.run();
            if (tabFilter != null && tabFilter.accepts(Tab.Add))
                updateTabSelection(v, false);
        }
    };

    protected View.OnClickListener writePostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Write Post only runs its action: it never changes the selection and does not reset
            // the long-press counter.
            if (writePostAction != null)
                writePostAction.run();
        }
    };

    protected View.OnClickListener notificationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                scrollCurrentToTop();
                return;
            }
            if (tabFilter != null && tabFilter.accepts(Tab.Notifications))
                updateTabSelection(v, false);
        }
    };

    protected View.OnClickListener meClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reselection scrolls to the top; the seen flag is stored and the dot hidden only when
            // the filter accepts Me.
            if (v.isSelected()) {
                scrollCurrentToTop();
                return;
            }
            if (tabFilter != null && tabFilter.accepts(Tab.Me)) {
                updateTabSelection(v, false);
                BeautyCircleLogger.getInstance().putInt(PREF_KEY_ME_NEW_ALERT_STATUS, 1);
                setMeAlertVisible(false);
            }
        }
    };

    /**
     * With no Notifications tab in the layout, neither the dot nor the activity alert is updated.
     */
    public void setNewAlert(boolean isNew) {
        if (isNew)
            showNewAlert();
        else
            hideNewAlert();
    }

    private void showNewAlert() {
        if (notificationsTab != null) {
            notificationsTab.findViewById(R.id.bc_new_alert).setVisibility(View.VISIBLE);
            updateActivityAlert(true);
        }
    }

    private void hideNewAlert() {
        if (notificationsTab != null) {
            notificationsTab.findViewById(R.id.bc_new_alert).setVisibility(View.INVISIBLE);
            updateActivityAlert(false);
        }
    }

    private void updateActivityAlert(boolean hasNewAlert) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).setNotificationAlert(hasNewAlert);
        }
    }

    /**
     * A ListView's single scroll listener is replaced, while a RecyclerView gets the listener
     * added alongside others. Views of any other type are ignored and never recorded in anchorMap.
     * Subclasses match through isAssignableFrom, checked in list, recycler, scroll view order. The
     * button starts hidden and scrolls its view to the top when tapped.
     */
    public void attachScrollTarget(final ViewGroup view, final View tab) {
        if (view == null)
            return;
        Class<?> viewClass = view.getClass();
        if (ListView.class.isAssignableFrom(viewClass)) {
            // Support ListView
            ((ListView)view).setOnScrollListener(listViewScrollListener);
        } else if (RecyclerView.class.isAssignableFrom(viewClass)) {
            // Support RecyclerView
            ((RecyclerView)view).addOnScrollListener(recyclerScrollListener);
        } else if (ObservableScrollView.class.isAssignableFrom(viewClass)) {
            // Support ObservableScrollView
            ((ObservableScrollView) view).setOnScrollChangeListener(scrollViewListener);

        } else {
            return;
        }

        anchorMap.put(view, tab);
        if (tab != null) {
            tab.setOnClickListener(anchorClickListener);
            setTabVisibility(tab, false);
        }
    }

    // The secondary bar is hidden when the top button appears and shown again on scroll to top.
    public void attachScrollTarget(final ViewGroup view, final View tab, final View secondaryBar) {
        attachScrollTarget(view, tab);
        // Only one secondary bar is kept, so the last call wins for every attached view.
        this.secondaryBar = secondaryBar;
    }

    /**
     * Reverses attachScrollTarget for the same view types; the button's visibility is left as it
     * was.
     */
    public void detachScrollTarget(final ViewGroup view, final View tab) {
        if (view == null)
            return;
        Class<?> viewClass = view.getClass();
        if (ListView.class.isAssignableFrom(viewClass))
            ((ListView)view).setOnScrollListener(null);
        else if (RecyclerView.class.isAssignableFrom(viewClass))
            ((RecyclerView)view).removeOnScrollListener(recyclerScrollListener);
        else if (ObservableScrollView.class.isAssignableFrom(viewClass))
            ((ObservableScrollView) view).setOnScrollChangeListener((ObservableScrollView.OnScrollChangeListener) null);
        else
            return;
        anchorMap.remove(view);
        if (tab != null)
            tab.setOnClickListener(null);
    }

    /**
     * Signed in shows Shop and removes Search; signed out does the opposite.
     */
    public void refreshLoginTabs() {
        boolean isLogin = NetworkService.isSignedIn();
        if (shopTab != null) {
            shopTab.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        }
        if (searchTab != null) {
            searchTab.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        }
    }
}
