/*
 * Runs the home page's Trending and Following tabs: it builds the top bar and discover header,
 * keeps one lazily created adapter per tab, and points the shared `adapter` field at the one for
 * the current tab. `switchTab` is the single path for changing tabs; `onResume` and `showPage`
 * funnel into it or into `refreshStaleAdapter`. Account, new-post and follow events only mark the
 * adapters stale, and the next resume, page show or tab switch reloads them. Scroll and tap
 * listeners on the list count impressions, clicks and scroll depth. `reportPageView` logs the time
 * spent since the last resume or show and restarts that timer.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.CategoryFeedAdapter;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PfFeedListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.PostPagingAdapter;
import com.torletro.beautycircle.controller.clflurry.BHomeLog;
import com.torletro.beautycircle.controller.clflurry.DiscoverFeaturedClickLog;
import com.torletro.beautycircle.controller.clflurry.PostEngagementEvent;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NotifyReferenceNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DFPAdUtility;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.view.widgetpool.common.DiscoverTabScrollView;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.torletro.beautycircle.view.widgetpool.common.TrendingTagScrollView;
import com.torletro.beautycircle.view.widgetpool.common.behavior.SmoothScrollBehavior;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

public class DiscoverFragment extends PostListFragment {
    // One-shot flag consumed by setViewVisibility
    private static boolean sVisibilityPending;
    /**
     * Static, so every instance of this fragment shares one tab mode. A later instance opens on
     * the tab the previous one left selected. `switchTab` assigns it only after the old value has
     * been used for reporting.
     */
    public static Intents.TabMode tabMode = Intents.TabMode.TRENDING_MODE;
    protected DiscoverTabScrollView discoverTabView;
    protected TrendingTagScrollView trendingTagView;
    /** Posts shown and tapped on the page since the start screen last read (and reset) them. */
    public long postImpressions;
    public long postClicks;
    /** The deepest list position shown since the page was last shown. */
    private int maxScrollPosition = -1;
    public long lastScrollTimeA;
    public long lastScrollTimeB;
    /**
     * Makes `showPage` query the notification badge only once for each fragment instance.
     */
    boolean notificationChecked;
    private PfFeedListAdapter feedAdapter;
    private CategoryFeedAdapter discoverAdapter;
    /**
     * Mirrors `setMenuVisibility`. `onResume` passes it as the reportLog flag, so tab-show logs
     * and featured-tab logs are sent only while the page is visible.
     */
    private boolean menuVisible;
    private DFPAdUtility adUtility;
    private View discoverHeaderInner;
    private ViewGroup adContainer;
    private CampaignGroup campaignGroup;
    private SlideShowView slideShowView;
    private TextView debugPanel;
    //Toolbar
    private View trendingButton;
    private View followingButton;
    private View followingAlert;
    private View searchButton;
    /**
     * Start of the current viewing interval in epoch milliseconds, set by `onResume`, `showPage`
     * and `reportPageView`. While it is 0, `reportPageView` reports a duration of 0.
     */
    private long lastResumeTime;
    private View trendingText;
    private View followingText;
    private View toolBarSelector;
    /**
     * Stays true until the end of the first `onResume`. It suppresses featured-tab show logs on
     * that first resume and in any `showPage` that comes before it.
     */
    private boolean firstResume = true;

    /**
     * Creates the ad helper for the main ad unit in `adContainer`. `onResume` posts it with a
     * delay, and `adUtility` stays null until it has run, so every later use of `adUtility` checks
     * for null.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            adUtility = DFPAdUtility.create(DFPAdUtility.DFPAdUnitId.MAIN, adContainer, getActivity());
        }
    };

    private final PostListListener itemListener = new AdapterCallback();

    /**
     * On a login or account change, both tab adapters are marked stale and their page tags are
     * cleared, so the next load starts from the first page. The visible one is reloaded at once
     * only when the page is both shown and resumed. Otherwise the reload waits for the next
     * `refreshStaleAdapter` or `switchTab`. Cached follow states are dropped because they belonged
     * to the previous user.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo user) {
            Log.d();
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
                discoverAdapter.clearPageTag();
            }
            if (feedAdapter != null) {
                feedAdapter.needsRefresh = true;
                feedAdapter.clearPageTag();
            }
            if (pageShown && isResumed()) {
                refreshStaleAdapter();
            }
            if (feedAdapter != null && feedAdapter.followStates != null) {
                feedAdapter.followStates.clear();
            }
        }
    };
    /**
     * Only marks both adapters stale. The reload happens later, when `switchTab` or
     * `refreshStaleAdapter` sees `needsRefresh`.
     */
    private final RefreshManager.RefreshListener newPostListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle bundle) {
            Log.d("OnNewPost");
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
            }
            if (feedAdapter != null) {
                feedAdapter.needsRefresh = true;
            }
        }
    };
    /**
     * Marks both tabs stale. When the event carries a bundle, it also pushes the changed user's
     * follow flag into the Following adapter and reloads that adapter right away.
     */
    private final RefreshManager.RefreshListener followListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(final Bundle bundle) {
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
            }
            if (feedAdapter != null) {
                feedAdapter.needsRefresh = true;
            }
            // The bundle supplies "followFlag" and "userId". A missing key reads as false or 0
            // through `Bundle`'s defaults.
            if (bundle != null) {
                boolean isFollowed = bundle.getBoolean("followFlag");
                long userId = bundle.getLong("userId");
                if (feedAdapter != null) {
                    feedAdapter.setNeedFollowRefresh(true);
                    feedAdapter.setFollowState(Long.valueOf(userId), Boolean.valueOf(isFollowed));
                }
                if (feedAdapter != null) {
                    feedAdapter.refresh();
                    feedAdapter.setFollowState(userId, isFollowed);
                }
            }
        }
    };

    /**
     * Rebuilds the discover tab strip whenever a point event is posted.
     */
    private RefreshManager.RefreshListener tabRefreshListener = new RefreshManager.RefreshListener() {

        @Override
        public void onEvent(Bundle key) {
            discoverTabView.loadTabs(getActivity());
        }
    };

    /**
     * Returns the current adapter's `clickCount` when it is a `PfBasePostListAdapter`, and 0 for
     * any other adapter or for null.
     */
    public long getFirstItemId() {
        if (adapter instanceof PfBasePostListAdapter) {
            return ((PfBasePostListAdapter) adapter).clickCount;
        }
        return 0;
    }

    /**
     * Returns the current adapter's `sourceId` when it is a `PfBasePostListAdapter`, and 0
     * otherwise. `reportPageView` sends this value in its page log.
     */
    public long getLastItemId() {
        if (adapter instanceof PfBasePostListAdapter) {
            return ((PfBasePostListAdapter) adapter).sourceId;
        }
        return 0;
    }

    /**
     * Acts only on a non-null view while the static pending flag is set. It then clears the flag,
     * so later calls do nothing until something sets the flag again.
     */
    public static void setViewVisibility(View view, boolean flag) {
        if (view != null && sVisibilityPending) {
            if (flag) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            sVisibilityPending = false;
        }
    }

    /**
     * Inflates the page, wires the top-bar buttons and the header, and registers the four event
     * listeners that `onDestroy` removes. `onViewsCreated` runs last because it needs `listView`
     * to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bc_fragment_pf_discover, container, false);

        debugPanel = (TextView) root.findViewById(R.id.bc_debug_panel);

        // List view
        listView = (ViewGroup) root.findViewById(R.id.bc_list_view);

        /* Setup customized action bar */
        final View topBar = root.findViewById(R.id.bc_discover_top_bar);
        searchButton = topBar.findViewById(R.id.bc_home_search_btn);
        // Search visibility follows `NetworkService.isSearchEnabled()`. `showPage` checks it
        // again, since the setting can change after the view is built.
        searchButton.setVisibility(NetworkService.isSearchEnabled() ? View.VISIBLE : View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intents.startSearchActivity(getActivity(), true, null, false, "search");
                new BHomeLog("click", tabMode.pageType, "search_btn", false, 0L);
            }
        });
        trendingButton = topBar.findViewById(R.id.bc_home_trending);
        trendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(Intents.TabMode.TRENDING_MODE, true, true);
                scrollListToTop();
            }
        });

        followingButton = topBar.findViewById(R.id.bc_home_following);
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(Intents.TabMode.FOLLOW_MODE, true, true);
                scrollListToTop();
            }
        });

        followingAlert = topBar.findViewById(R.id.bc_alert_following);
        followingAlert.setVisibility(View.GONE);
        toolBarSelector = topBar.findViewById(R.id.DiscoverToolBarSelector);
        trendingText = topBar.findViewById(R.id.bc_home_trending_text);
        followingText = topBar.findViewById(R.id.bc_home_following_text);

        View postButton = topBar.findViewById(R.id.top_bar_btn_add_post);
        if (postButton != null) {
            postButton.setOnClickListener(createPostClickListener);
        }

        Integer DISCOVER_HEADER = R.layout.bc_view_header_discover;
        Integer STREAM_FOOTER = R.layout.bc_view_footer;
        // After this call, the ad views are looked up in `headerView` rather than `root`.
        initListView(inflater, root, DISCOVER_HEADER, STREAM_FOOTER);

        ViewGroup discoverHeaderLayout = (ViewGroup) root.findViewById(R.id.bc_pf_header_layout);
        final View discoverHeaderView = inflater.inflate(R.layout.bc_view_header_discover_tab, discoverHeaderLayout, false);
        discoverHeaderLayout.addView(discoverHeaderView);
        // On every global layout pass, the smooth-scroll behavior gets the tab header's current
        // measured height. This keeps the collapse distance correct when the tab strip or tag
        // panel changes size or visibility.
        final SmoothScrollBehavior smoothScrollBehavior = SmoothScrollBehavior.from(listView);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                smoothScrollBehavior.setHeaderHeight(discoverHeaderView.getMeasuredHeight());
            }
        });
        discoverTabView = (DiscoverTabScrollView) discoverHeaderView.findViewById(R.id.bc_discover_tab_panel);
        discoverTabView.loadTabs(getActivity());

        trendingTagView = (TrendingTagScrollView) discoverHeaderView.findViewById(R.id.bc_trending_tag_panel);
        trendingTagView.loadTrendingTags(getActivity());

        discoverHeaderInner = headerView.findViewById(R.id.bc_discover_header_inner);
        adContainer = (ViewGroup) headerView.findViewById(R.id.bc_discover_ad_container);
        // When ads are disabled, `slideShowView` stays null, and `loadCampaignAds` then returns
        // without loading anything.
        if (!PackageUtils.isAdDisabled()) {
            slideShowView = (SlideShowView) headerView.findViewById(R.id.bc_discover_ad_panel);
        }

        // Starts hidden. The ad helper created by `adLoader` receives this container.
        adContainer.setVisibility(View.GONE);
        setupCreatePostButton(root, false, PackageUtils.isAdDisabled(), false);

        // Each registration here is paired with a removal in `onDestroy`. Without that removal the
        // static managers would keep calling into a destroyed fragment.
        AccountManager.addAccountListener(accountListener);
        RefreshManager.postEvent.addListener(newPostListener);
        RefreshManager.followChange.addListener(followListener);
        RefreshManager.pointEvent.addListener(tabRefreshListener);

        onViewsCreated();
        return root;
    }

    /**
     * Jumps to position 0, then starts a vertical nested scroll and flings upward at the device's
     * maximum fling velocity. This way nested-scrolling parents also receive an upward fling, not
     * only the jump.
     */
    private void scrollListToTop() {// scroll to top
        ((RecyclerView)listView).scrollToPosition(0);
        ((RecyclerView)listView).startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        ((RecyclerView)listView).fling(0, -ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity());
        ((RecyclerView)listView).setNestedScrollingEnabled(true);
    }
    /**
     * Ignores the given activity and source. It passes the fragment's own activity and a source
     * named after the current tab: "trending" for Trending, "following" for any other mode.
     */
    @Override
    public void openCreatePostFromSource(Activity activity, String source) {
        switch (tabMode) {
            case TRENDING_MODE:
                super.openCreatePostFromSource(getActivity(), "trending");
                break;
            default:
                super.openCreatePostFromSource(getActivity(), "following");
                break;
        }
    }

    /**
     * Switches the list to the adapter of `newTabMode`, creating it on first use. When the mode
     * actually changes, the time spent on the old tab is reported first, while `tabMode` still
     * holds the old value. An existing adapter is reloaded only if it is stale and not already
     * loading. A new Trending adapter loads only when `requestRefresh` is true, while a new
     * Following adapter always loads. Any other mode hides the header panels and keeps the current
     * adapter.
     */
    protected void switchTab(Intents.TabMode newTabMode, boolean requestRefresh, boolean reportLog) {
        if (newTabMode != tabMode) {
            reportPageView();
        }
        switch (newTabMode) {
            case TRENDING_MODE:
                if (discoverHeaderInner != null) {
                    discoverHeaderInner.setVisibility(View.VISIBLE);
                }
                discoverTabView.setVisibility(View.VISIBLE);
                trendingTagView.setVisibility(NetworkService.isSearchEnabled() ? View.VISIBLE : View.GONE);

                if(discoverAdapter != null) {
                    discoverAdapter.setParentView(listView);
                    // The `isLoading` check prevents a second refresh from starting while a load
                    // is already in flight.
                    if (discoverAdapter.needsRefresh && !discoverAdapter.isLoading()) {
                        discoverAdapter.refresh();
                    }
                } else {
                    discoverAdapter = new CategoryFeedAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, null, null, itemListener);
                    discoverAdapter.setFooterLayout(R.layout.bc_view_pf_footer);
                    if (requestRefresh) {
                        discoverAdapter.refresh();
                    }
                }

                adapter = discoverAdapter;
                if (reportLog) {
                    PostEngagementEvent.sourceLandingPage = "trending";
                }
                break;

            case FOLLOW_MODE:
                if (discoverHeaderInner != null) {
                    discoverHeaderInner.setVisibility(View.GONE);
                }
                discoverTabView.setVisibility(View.GONE);
                trendingTagView.setVisibility(View.GONE);

                if(feedAdapter != null) {
                    feedAdapter.setParentView(listView);
                    if (feedAdapter.needsRefresh && !feedAdapter.isLoading()) {
                        feedAdapter.refresh();
                    }
                } else {
                    feedAdapter = new PfFeedListAdapter(getActivity(), listView, R.layout.bc_view_item_following_post, itemListener, false);
                    feedAdapter.setFooterLayout(R.layout.bc_view_footer);
                    feedAdapter.refresh();
                }

                adapter = feedAdapter;
                if (reportLog) {
                    PostEngagementEvent.sourceLandingPage = "following";
                }
                followingAlert.setVisibility(View.GONE);
                break;

            default:
                if (discoverHeaderInner != null) {
                    discoverHeaderInner.setVisibility(View.GONE);
                }
                discoverTabView.setVisibility(View.GONE);
                trendingTagView.setVisibility(View.GONE);
                break;
        }

        // The show log carries the new tab's page type even though `tabMode` is still the old one
        // at this point.
        if (reportLog) {
            new BHomeLog("show", newTabMode.pageType, NetworkService.isSearchEnabled() ? "search_btn" : null, requestRefresh, 0L);
        }

        if (adapter instanceof PostPagingAdapter) {
            ((PostPagingAdapter) adapter).loadPage();
        }
        trendingButton.setSelected(newTabMode == Intents.TabMode.TRENDING_MODE);
        followingButton.setSelected(newTabMode == Intents.TabMode.FOLLOW_MODE);
        updateTabIndicator(newTabMode == Intents.TabMode.FOLLOW_MODE);
        // This is assigned after the bar buttons and selector are updated. Code above this line
        // that reads `tabMode` still sees the previous tab.
        tabMode = newTabMode;

        updateScrollTopButton(listView, scrollTopButton);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
    }
    
    /**
     * Queues the ad load, applies any tab requested through the activity intent, and reloads the
     * adapter if it is stale. It also restarts the viewing timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The pending run is removed before posting, so repeated resumes within 100 ms create the
        // ad helper only once.
        if (adContainer != null && adUtility == null && !PackageUtils.isAdDisabled()) {
            adContainer.removeCallbacks(adLoader);
            adContainer.postDelayed(adLoader, 100);
        }

        Intent intent = (getActivity() != null) ? getActivity().getIntent() : null;
        Intents.TabMode extraMode = (intent != null) ? (Intents.TabMode) intent.getSerializableExtra("TabMode") : null;
        if (extraMode != null) {
            // The extra is cleared after it is read, so a later resume of the same activity does
            // not force that tab again. The switched-to adapter is then marked stale, so
            // `refreshStaleAdapter` below reloads it.
            intent.putExtra("TabMode", (Intents.TabMode) null);
            switchTab(extraMode, false, menuVisible);
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        } else {
            switchTab(tabMode, false, menuVisible);
        }

        // Featured-tab show logs are sent on resume only after the first resume, only while
        // visible, and only on Trending. Each name in `featuredTabNames` gets one log.
        if (!firstResume && menuVisible) {
            if (tabMode == Intents.TabMode.TRENDING_MODE) {
                for (String featured : DiscoverTabScrollView.featuredTabNames) {
                    new DiscoverFeaturedClickLog("show", featured);
                }
            }
        }
        firstResume = false;

        if (adapter instanceof PostPagingAdapter) {
            ((PostPagingAdapter) adapter).loadPage();
        }
        refreshStaleAdapter();

        if (adUtility != null) {
            adUtility.resume();
        }

        updateScrollTopButton(listView, scrollTopButton);

        lastResumeTime = System.currentTimeMillis();
    }

    /**
     * Only logs when an adapter's data has expired. Nothing is cleared or reloaded here.
     */
    @Override
    public void onDataReady() {
        if (discoverAdapter != null && discoverAdapter.isExpired()) {
            Log.d("Invalidate DiscoverListAdapter by refresh expired.");
        }
        if (feedAdapter != null && feedAdapter.isExpired()) {
            Log.d("Invalidate FeedListAdapter by refresh expired.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adUtility != null) {
            adUtility.pause();
        }

        // Closes the current viewing interval only if the page is shown, so time spent while
        // hidden is not counted.
        if (pageShown) {
            reportPageView();
        }
    }
    
    @Override
    public void onDestroy() {
        if (discoverAdapter != null) {
            discoverAdapter.onLoadFinished();
        }

        // Must mirror the registrations in `onCreateView`, since these managers are static and
        // would otherwise keep the listeners alive.
        AccountManager.removeAccountListener(accountListener);
        RefreshManager.postEvent.removeListener(newPostListener);
        RefreshManager.followChange.removeListener(followListener);
        RefreshManager.pointEvent.removeListener(tabRefreshListener);

        // The ad helper exists only if `adLoader` ran. It is destroyed with the same container it
        // was created in.
        if (adUtility != null) {
            adUtility.destroy(adContainer);
        }
        super.onDestroy();
    }

    @Override
    public void onBottomBarAttached(BottomBarFragment bottomBarFragment) {
        if (bottomBarFragment != null && listView != null) {
            bottomBarFragment.attachScrollTarget(listView, scrollTopButton, null);
        }
    }

    @Override
    public void onBottomBarDetached(BottomBarFragment bottomBarFragment) {
        if (bottomBarFragment != null && listView != null) {
            bottomBarFragment.detachScrollTarget(listView, scrollTopButton);
        }
    }

    /**
     * Called when the home page becomes visible. It resets the scroll-depth tracking, sends
     * featured-tab show logs, loads the notification badge once, creates the Trending adapter if
     * none exists yet, and then reloads whatever is stale.
     */
    @Override
    public void showPage(int pageIndex) {
        super.showPage(pageIndex);
        // At -1, the first position drawn (0) counts as one new impression in the scroll listener.
        maxScrollPosition = -1;

        if (!PackageUtils.isCampaignDisabled() && !firstResume && tabMode == Intents.TabMode.TRENDING_MODE) {
            for (String featured : DiscoverTabScrollView.featuredTabNames) {
                new DiscoverFeaturedClickLog("show", featured);
            }
        }

        if (!notificationChecked) {
            notificationChecked = true;
            loadNotificationBadge();
        }

        // This adapter is created without a refresh and is marked to hide blocked content.
        // `refreshStaleAdapter` below loads it only if auto-load is enabled or `needsRefresh` is
        // set.
        if (adapter == null && tabMode == Intents.TabMode.TRENDING_MODE) {
            discoverAdapter = new CategoryFeedAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, null, null, itemListener);
            discoverAdapter.setFooterLayout(R.layout.bc_view_pf_footer);
            adapter = discoverAdapter;
            discoverAdapter.hideBlocked = true;
        }

        // Ads in the Trending list are turned off on every show. `reportPageView` reports this
        // flag as `adUnused`.
        if (discoverAdapter != null) {
            discoverAdapter.adsEnabled = false;
        }
        if (feedAdapter != null) {
            feedAdapter.insertFollowSuggestion();
        }

        refreshStaleAdapter();

        if (adUtility != null) {
            adUtility.setActive(true);
        }

        if (searchButton != null) {
            searchButton.setVisibility(NetworkService.isSearchEnabled() ? View.VISIBLE : View.GONE);
        }
        switch (tabMode) {
            case TRENDING_MODE:
                PostEngagementEvent.sourceLandingPage = "trending";
                break;
            default:
                PostEngagementEvent.sourceLandingPage = "following";
                break;
        }
        // Restarts the viewing timer, so the interval that `reportPageView` measures begins when
        // the page is shown.
        lastResumeTime = System.currentTimeMillis();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // With a successful result, the returned data `Uri` is passed as a string to open post
            // creation. A null intent or null `Uri` does nothing.
            case 48138:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.d("[PickFromGallery]", uri);
                    if (uri != null) {
                        Intents.openCreatePostWithImage(getActivity(), uri.toString());
                    }
                }
                break;

            // Reloads both tabs' adapters, whichever of them exist, regardless of the result code.
            case 48148:
                if (discoverAdapter != null) {
                    discoverAdapter.refresh();
                }
                if (feedAdapter != null) {
                    feedAdapter.refresh();
                }
                break;
        }
    }

    /**
     * Beyond the parent's refresh, the Following adapter is only marked stale and reloads on the
     * next switch or stale check.
     */
    @Override
    public void refreshPage() {
        super.refreshPage();
        if (feedAdapter != null) {
            feedAdapter.needsRefresh = true;
        }
    }

    /**
     * Fills the slideshow from the "discover" campaign group. The group is fetched again whenever
     * the cache is null or has no campaigns. On a fetch error, the slideshow is given null.
     */
    private void loadCampaignAds(final SlideShowView slideShowView) {
        if (PackageUtils.isCampaignDisabled()) {
            return;
        }
        if (slideShowView == null) {
            return;
        }
        // `refreshStaleAdapter` sets `campaignGroup` to null just before calling here, so every
        // stale reload fetches the group again.
        if (campaignGroup == null || campaignGroup.campaigns == null || campaignGroup.campaigns.isEmpty()) {
            CampaignGroup.findByName("discover").then(new PromisedTask.ResultCallback<CampaignGroup>() {
                @Override
                public void onDone(CampaignGroup campaignGroup) {
                    DiscoverFragment.this.campaignGroup = campaignGroup;
                    slideShowView.setCampaignGroup(getActivity(), campaignGroup);
                }

                @Override
                public void onError(int error) {
                    slideShowView.setCampaignGroup(getActivity(), null);
                }
            });
        } else {
            // With a cached group, the slideshow is filled only if it is empty, so the slides
            // already showing are not reset.
            if (slideShowView.isEmpty()) {
                slideShowView.setCampaignGroup(getActivity(), campaignGroup);
            }
        }
    }

    /**
     * Reloads the current adapter only while the page is shown, and only if it is stale or
     * auto-load is on. Auto-load is switched off first, so a following call does not reload again
     * unless the adapter is marked stale. Campaign ads are reloaded together with the list.
     */
    private void refreshStaleAdapter() {
        if (adapter != null && pageShown && (adapter.needsRefresh || adapter.isAutoLoadEnabled())) {
            adapter.setAutoLoadEnabled(false);
            adapter.refresh();

            campaignGroup = null;
            loadCampaignAds(slideShowView);
        }
    }

    // Moves and scales the selector under the chosen tab label, retrying after layout while any width is unknown
    private void updateTabIndicator(final boolean following) {
        // If any width is still 0, one self-removing layout listener is added and the method runs
        // again after that view's next layout.
        if (toolBarSelector == null || trendingText == null || followingText == null) {
            return;
        }
        int toolBarSelectorWidth = toolBarSelector.getWidth();
        int textWidth = followingText.getWidth();
        if (textWidth == 0) {
            followingText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(following);
                }
            });
            return;
        }

        int toolBarTrendingWidth = trendingText.getWidth();
        if (toolBarTrendingWidth == 0) {
            trendingText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(following);
                }
            });
            return;
        }

        if (toolBarSelectorWidth == 0) {
            toolBarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(following);
                }
            });
            return;
        }

        // The selector is scaled to the wider of the two labels, so it has the same width under
        // both tabs.
        int largeTabLabelOffset = toolBarTrendingWidth;
        largeTabLabelOffset = Math.max(largeTabLabelOffset, textWidth);
        View tabContainer = (View) (following ? followingText.getParent() : trendingText.getParent());
        // With the pivot at x = 0, scaling stretches the selector rightwards from its left edge.
        // For labels 80 and 120 px wide and a 40 px selector, scaleX is 120 / 40 = 3.0.
        float scaleX = largeTabLabelOffset * 1.0f / toolBarSelectorWidth;
        // Centers the selector under the chosen tab's container. For a container at left 200 px
        // with width 300 px and a widest label of 120 px, translationX is 200 + 150 - 60 = 290.
        // The halves use integer division.
        float translationX = (tabContainer.getLeft() + (tabContainer.getWidth() / 2) - (largeTabLabelOffset / 2));
        toolBarSelector.animate().cancel();
        toolBarSelector.setPivotX(0);
        toolBarSelector.setScaleX(scaleX);
        // A visible selector slides to its new place over 200 ms. A hidden one is placed directly
        // and then shown, so it does not animate in from its old position.
        if (toolBarSelector.getVisibility() == View.VISIBLE) {
            toolBarSelector.animate().translationX(translationX).setDuration(200).start();
        } else {
            toolBarSelector.setScaleX(scaleX);
            toolBarSelector.setTranslationX(translationX);
            toolBarSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server whether the Following feed has new posts and shows or hides the alert dot to
     * match.
     */
    private void loadNotificationBadge() {
        new PromisedTask<Void, Void, NotificationNew>() {
            @Override
            protected NotificationNew run(Void param) {
                String accessToken = AccountManager.getAccountToken();
                // Returns null when there is no token, no user, or the query throws. A null result
                // leaves the alert as it was.
                if (accessToken != null && !accessToken.isEmpty()) {
                    try {
                        UserInfo user = AccountManager.getUserInfo();
                        if (user != null) {
                            return NotifyReferenceNetwork.queryNotificationNew(user.id).get();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute(null).then(new PromisedTask.ResultCallback<NotificationNew>() {
            @Override
            protected void onDone(NotificationNew notification) {
                if (notification != null) {
                    followingAlert.setVisibility(notification.newFeed ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Counts what the list shows and what is tapped in it: each position shown for the first time
     * is an impression, and the deepest one is the page's scroll depth.
     */
    private void onViewsCreated() {
        // Tracking works only for a `RecyclerView`. With any other list view, nothing is counted.
        if (!(listView instanceof RecyclerView)) {
            return;
        }
        final RecyclerView recyclerView = (RecyclerView) listView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                // Visits the attached children from last to first, and a position counts only when
                // it exceeds the deepest one seen so far. For example, with max -1 and children at
                // positions 0 to 3, the first child visited is position 3: impressions grow by 4
                // and max becomes 3. Scrolling until position 5 is shown then adds 2.
                // `NO_POSITION` (-1) never exceeds max, because max is at least -1.
                for (int i = layoutManager == null ? 0 : layoutManager.getChildCount() - 1; i >= 0; i--) {
                    View child = layoutManager.getChildAt(i);
                    int position = child == null ? RecyclerView.NO_POSITION : view.getChildAdapterPosition(child);
                    if (position > maxScrollPosition) {
                        postImpressions += position - maxScrollPosition;
                        maxScrollPosition = position;
                    }
                }
            }
        });
        // A single tap that lands on a list child counts as one click, whatever part of the child
        // was tapped.
        final android.view.GestureDetector tapDetector = new android.view.GestureDetector(getActivity(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(android.view.MotionEvent e) {
                        if (recyclerView.findChildViewUnder(e.getX(), e.getY()) != null) {
                            postClicks++;
                        }
                        // Returning false keeps the detector passive.
                        return false;
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, android.view.MotionEvent e) {
                tapDetector.onTouchEvent(e);
                // Returning false means the list never intercepts touches here. The detector only
                // observes them, and children still get their own clicks.
                return false;
            }
        });
    }

    /**
     * Clamps the -1 "nothing shown" state to 0.
     */
    public int getMaxScrollPosition() {
        return Math.max(maxScrollPosition, 0);
    }

    /** How many posts the user scrolled through: down to the deepest one shown. */
    public long getViewedPostCount() {
        // Counts positions from 0. For example, a deepest position of 9 gives 10. Before anything
        // is shown, -1 gives 0.
        return maxScrollPosition + 1;
    }

    /** The home tab is being left: the time spent on it is reported. */
    public void onLeavePage() {
        reportPageView();
    }

    // Logs the time spent on the current tab and resets the timer
    public void reportPageView() {
        // Measures from the last resume or show (0 if none has happened yet) and then restarts the
        // timer, so consecutive calls never count the same time twice. The first visible position
        // and the ads flag come from the current tab's adapter, and stay 0 and false when that
        // adapter does not exist.
        boolean adUnused = false;
        String pageType = tabMode != null ? tabMode.pageType : null;
        long pageDuration = 0;
        long currentTime = System.currentTimeMillis();
        if (lastResumeTime > 0) {
            pageDuration = currentTime - lastResumeTime;
        }
        lastResumeTime = currentTime;

        int firstVisiblePosition = 0;
        if (tabMode == Intents.TabMode.FOLLOW_MODE && feedAdapter != null) {
            firstVisiblePosition = feedAdapter.getFirstVisiblePosition();
            adUnused = feedAdapter.adsEnabled;
        } else if (tabMode == Intents.TabMode.TRENDING_MODE && discoverAdapter != null) {
            firstVisiblePosition = discoverAdapter.getFirstVisiblePosition();
            adUnused = discoverAdapter.adsEnabled;
        }

        new BHomeLog(null, pageType, null, false, getLastItemId(), pageDuration, firstVisiblePosition, adUnused);

        // On Following, one extra log is sent for each post id the feed adapter holds.
        if (tabMode == Intents.TabMode.FOLLOW_MODE && feedAdapter != null) {
            for (Long postId : feedAdapter.postIds) {
                new BHomeLog("following", postId.toString());
            }
        }
    }

    @Override
    public void hidePage() {
        super.hidePage();
    }
}
