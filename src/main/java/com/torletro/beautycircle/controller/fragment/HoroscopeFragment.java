/*
 * Hosts a two-tab horoscope screen whose list switches between a looks adapter (tab 0) and a
 * fortune post adapter (tab 1). Both adapters share the inherited listView and the inherited
 * adapter field that onResume refreshes. onCreate reads the tab and sign from the launching intent
 * and derives horoscopeIndex; onCreateView inflates the list and calls initTabs, which calls
 * selectTab to build the chosen adapter lazily. On the fortune tab a banner ViewPager maps each
 * page position modulo 12 to a sign and, through selectHoroscope, points the post adapter and the
 * embedded DailyHoroscopeFragment at that sign. Account and refresh events only mark adapters
 * stale; reloading happens on resume, on a tab switch or in refreshPage.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.HoroscopeAdapter;
import com.torletro.beautycircle.controller.adapter.HoroscopeFragmentPagerAdapter;
import com.torletro.beautycircle.controller.adapter.PfHoroscopeLooksListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.clflurry.HoroscopeLogger;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import java.util.Objects;

public class HoroscopeFragment extends PageableListViewFragment {
    private PfHoroscopeLooksListAdapter looksAdapter;
    private HoroscopeAdapter followingPostAdapter;

    public HoroscopeFragmentPagerAdapter bannerAdapter;
    public ViewPager bannerPager;
    private String zodiacSign;
    /**
     * Sign index in the range of titleResIds and dateResIds; the banner starts at 6000 plus this
     * value and writes back position % 12.
     */
    private int horoscopeIndex;

    DailyHoroscopeFragment dailyFragment;

    /**
     * 0 is the looks tab and 1 the fortune tab; updateEmptyView and refreshPage branch on it.
     */
    private int selectedTab;
    private View fragmentView;
    private View headerOuterView;
    private View toolBarSelector;
    private View lookTextView;
    private View fortuneTextView;

    boolean fortuneHeaderVisible;  //current visibility of fortune tab header
    boolean fortuneHeaderExpanded;  //current expended state of fortune tab header

    boolean lookHeaderVisible;  //current visibility of look tab header
    /**
     * Expanded state of the look tab header, saved by looksItemListener so selectTab can restore
     * it on return.
     */
    boolean lookHeaderExpanded;

    private boolean fromDeepLink = false;
    private String locale = null;
    /**
     * False until the first onPageSelected, so the selection caused by the initial setCurrentItem
     * is not logged as a user scroll.
     */
    private boolean bannerScrolled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read deep-link parameters from the launching intent
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                fromDeepLink = intent.getBooleanExtra("IsFromDeepLink", false);
                locale = intent.getStringExtra("locale");
                zodiacSign = intent.getStringExtra("sign");
                // A sign in the intent opens the fortune tab directly; without one the looks tab
                // is shown.
                selectedTab = !TextUtils.isEmpty(zodiacSign) ? 1 : 0;
            }
        }

        // Runs after the intent is read so an explicit sign takes priority over the
        // birthday-derived one.
        initHoroscopeIndex();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.bc_fragment_pf_horoscope, container, false);
        int footerLayoutId = R.layout.bc_view_footer;
        initListView(inflater, fragmentView, R.layout.bc_view_header_horoscope, footerLayoutId);

        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {
            // initTabs and the title are only set up when an activity is attached, so a detached
            // call leaves the tabs unselected.
            act.getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
            initTabs();

            act.setTopBarTitle(R.string.bc_horoscope_title);
        }
        setupCreatePostButton(fragmentView, true, false, false);
        showEmptyView(fragmentView, 0, true);

        // Both listeners are removed in onDestroyView; keeping the add and remove pairs together
        // stops a recreated view from registering twice.
        AccountManager.addAccountListener(accountListener);
        RefreshManager.notificationEvent.addListener(this.refreshListener);

        attachBottomBar();

        return fragmentView;
    }

    /**
     * Ordered by sign index; onPageSelected reads this array and dateResIds with the same position
     * % 12, so both must keep the same order.
     */
    private final int[] titleResIds = {
            R.string.bc_horoscope_title_aquarius,
            R.string.bc_horoscope_title_pisces,
            R.string.bc_horoscope_title_aries,
            R.string.bc_horoscope_title_taurus,
            R.string.bc_horoscope_title_gemini,
            R.string.bc_horoscope_title_cancer,
            R.string.bc_horoscope_title_leo,
            R.string.bc_horoscope_title_virgo,
            R.string.bc_horoscope_title_libra,
            R.string.bc_horoscope_title_scorpio,
            R.string.bc_horoscope_title_sagittarius,
            R.string.bc_horoscope_title_capricorn,
    };

    private final int[] dateResIds = {
            R.string.bc_horoscope_title_aquarius_date,
            R.string.bc_horoscope_title_pisces_date,
            R.string.bc_horoscope_title_aries_date,
            R.string.bc_horoscope_title_taurus_date,
            R.string.bc_horoscope_title_gemini_date,
            R.string.bc_horoscope_title_cancer_date,
            R.string.bc_horoscope_title_leo_date,
            R.string.bc_horoscope_title_virgo_date,
            R.string.bc_horoscope_title_libra_date,
            R.string.bc_horoscope_title_scorpio_date,
            R.string.bc_horoscope_title_sagittarius_date,
            R.string.bc_horoscope_title_capricorn_date,
    };

    private void initBannerPager() {
        final FragmentActivity parent = getActivity();
        if (parent == null) {
            return;
        }
        // Keeps the ViewPager reference so selectTab can detect when the header has been
        // re-inflated and rebuild the pager.
        bannerPager = ((ViewPager) fragmentView.findViewById(R.id.bc_horo_header_view_pager));
        bannerAdapter = new HoroscopeFragmentPagerAdapter(parent, parent.getSupportFragmentManager());
        bannerPager.setAdapter(bannerAdapter);
        // The adapter doubles as the page transformer, so per-page scroll effects come from the
        // same object that supplies the pages.
        bannerPager.setPageTransformer(false, bannerAdapter);

        int limit = 5;
        // Keeps five pages on each side of the current one attached, so neighbouring signs stay
        // findable by tag in setBannerItemSelected.
        bannerPager.setOffscreenPageLimit(limit);

        int margin = DeviceUtils.getScreenWidth() -
                DisplayUtils.getDimensionPixelSize(R.dimen.f90dp);
        // A negative margin makes pages overlap. If the screen is 1080 px and the dimension
        // resolves to 270 px, the margin is 810 and each neighbouring page starts 270 px after the
        // current one.
        bannerPager.setPageMargin(-margin);

        bannerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (bannerScrolled) {
                    new HoroscopeLogger("scroll_banner");
                }
                bannerScrolled = true;

                // For example, position 6005 gives 6005 - 6000 = 5, the same sign index used at
                // setup, because 6000 is a multiple of 12.
                int monthIndex = position % 12;
                ((TextView)fragmentView.findViewById(R.id.horoscope_date)).setText(dateResIds[monthIndex]);
                ((TextView)fragmentView.findViewById(R.id.horoscope_name)).setText(titleResIds[monthIndex]);
                selectHoroscope(monthIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once the drag passes half a page the highlight moves to the next page early,
                // before onPageSelected fires.
                if (positionOffset > 0.5f) {
                    updateAdjacentSelection(position + 1);
                }
                else {
                    updateAdjacentSelection(position);
                }
            }
        });
        // Starting at 6000, a multiple of 12, makes position % 12 equal horoscopeIndex and leaves
        // room to swipe left before reaching position 0. This also fires onPageSelected, which
        // calls selectHoroscope and so needs followingPostAdapter already created.
        bannerPager.setCurrentItem(6000 + horoscopeIndex); //original position
    }

    /**
     * Selects the centre page and clears the two pages on each side, so a highlight left on a
     * previous neighbour is removed as the user swipes.
     */
    private void updateAdjacentSelection(int position) {
        setBannerItemSelected(position - 2, false);
        setBannerItemSelected(position - 1, false);
        setBannerItemSelected(position, true);
        setBannerItemSelected(position + 1, false);
        setBannerItemSelected(position + 2, false);
    }

    private void setBannerItemSelected(int position, boolean selected) {
        // Skips negative positions near the start of the pager, where position - 2 would otherwise
        // give a negative modulo result.
        if (position < 0) {
            return;
        }

        int index = position % 12;
        // findViewWithTag matches by equals, so the boxed int index only finds a view whose tag is
        // an Integer with the same value.
        View view = bannerPager.getRootView().findViewWithTag(index);
        if (view != null) {
            view.setSelected(selected);
        }
    }

    /**
     * Does nothing until the fortune tab has built the pager; the index is a raw pager position,
     * not a sign index.
     */
    public void setBannerIndex(int index) {
        if (bannerPager != null) {
            bannerPager.setCurrentItem(index);
        }
    }

    /**
     * Builds a new DailyHoroscopeFragment on every call and replaces whatever occupied the
     * container. The view stays hidden until the fragment reports it is ready.
     */
    private void setupDailyHoroscope() {
        dailyFragment = new DailyHoroscopeFragment();
        final View dailyView = fragmentView.findViewById(R.id.bc_daily_horoscope);
        dailyView.setVisibility(View.GONE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_KEY_FAKE_INFINITY", false);
        bundle.putBoolean("BUNDLE_KEY_AUTO_ROTATION", false);
        bundle.putBoolean("BUNDLE_KEY_MANUAL_ROTATION", false);
        bundle.putBoolean("BUNDLE_KEY_YMK_LAUNCHER_MODE", false);

        bundle.putInt("BUNDLE_KEY_HOROSCOPE_INDEX", horoscopeIndex);
        dailyFragment.setArguments(bundle);

        // requireNonNull makes a missing fragment manager fail here with a NullPointerException
        // rather than later in the chain.
        Objects.requireNonNull(getFragmentManager()).beginTransaction()
                .replace(R.id.bc_daily_horoscope, dailyFragment).commit();

        dailyFragment.runWhenReady(new Runnable() {
            @Override
            public void run() {
                dailyView.setVisibility(View.VISIBLE);
                // Once the daily card is showing, the empty view is recalculated as if no list
                // header were visible.
                updateEmptyView(false, false);
            }
        },null);
    }

    private void initHoroscopeIndex() {
        Long birthday = HoroscopeUtils.getBirthdayMillis();
        if (birthday == null) {
            // With no stored birthday the current time is used, so the sign falls back to today's
            // sign.
            birthday = System.currentTimeMillis();
        }
        // A sign from the intent is kept; only a missing one is derived from the birthday.
        if (zodiacSign == null) {
            zodiacSign = HoroscopeUtils.getSignForMillis(birthday);
        }
        horoscopeIndex = HoroscopeUtils.indexOfSign(zodiacSign);
    }

    /**
     * Called from onPageSelected with a value 0..11; it expects followingPostAdapter and
     * dailyFragment to be assigned, which selectTab arranges before building the pager.
     */
    private void selectHoroscope(int index) {
        horoscopeIndex = index;
        zodiacSign = HoroscopeUtils.getSignName(horoscopeIndex);

        followingPostAdapter.setSelectedMonth(index);
        followingPostAdapter.refresh();

        dailyFragment.setCurrentPage(index);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Expiry checks on both adapters only log; the actual reload below depends solely on
        // needsRefresh of the currently active adapter.
        if (followingPostAdapter != null && followingPostAdapter.isExpired()) {
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (looksAdapter != null && looksAdapter.isExpired()) {
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.needsRefresh) {
            adapter.refresh();
        }

        // Each resume sends a separate "show" logging event.
        new HoroscopeLogger("show");
    }

    @Override
    public void onDestroyView() {
        AccountManager.removeAccountListener(accountListener);
        RefreshManager.notificationEvent.removeListener(this.refreshListener);
        super.onDestroyView();
    }

    /**
     * Marks both adapters stale without reloading; the active one reloads in onResume and the
     * other when selectTab switches to it.
     */
    private AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (followingPostAdapter != null) {
                followingPostAdapter.needsRefresh = true;
            }
            if (looksAdapter != null) {
                looksAdapter.needsRefresh = true;
            }
        }
    };

    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle eventData) {
            Log.d("mOnBrandEventChange");
            if (followingPostAdapter != null) {
                followingPostAdapter.needsRefresh = true;
            }
            if (looksAdapter != null) {
                looksAdapter.needsRefresh = true;
            }
        }
    };

    /**
     * Refreshes only the visible tab and skips a refresh while that adapter is already loading. On
     * the fortune tab the daily card is rebuilt even if the post list is still loading.
     */
    @Override
    public void refreshPage() {
        if (selectedTab == 0) {
            if (looksAdapter != null && !looksAdapter.isLoading()) {
                looksAdapter.refresh();
            }
        } else {
            if (followingPostAdapter != null && !followingPostAdapter.isLoading()) {
                // The cache is cleared first so the refresh fetches posts again instead of reusing
                // stored results.
                followingPostAdapter.clearCache();
                followingPostAdapter.refresh();
            }
            setupDailyHoroscope();
        }
    }

    @Override
    public void updateEmptyView(boolean headerVisible, boolean headerExpended) {
        super.updateEmptyView(headerVisible, headerExpended);
        if (selectedTab == 1 && headerOuterView != null) {
            // On the fortune tab the outer header is the inverse of the list header: hidden while
            // the list header is visible.
            headerOuterView.setVisibility(headerVisible? View.GONE:View.VISIBLE);
        }
    }

    //Tab switching UI management
    private void initTabs() {
        toolBarSelector = fragmentView.findViewById(R.id.HoroscopeToolBarSelector);

        //Get TextView in header
        lookTextView = fragmentView.findViewById(R.id.bc_horo_look_text);
        fortuneTextView = fragmentView.findViewById(R.id.bc_horo_fortune_text);
        // headerView is the header inflated by initListView in onCreateView, so initTabs must run
        // after it.
        headerOuterView = headerView.findViewById(R.id.bc_horo_header_outer);

        lookTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, true);
            }
        });
        fortuneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, true);
            }
        });

        // Applies the tab chosen in onCreate from the intent, loading its data immediately.
        selectTab(selectedTab, true);
    }

    private void selectTab(int tabId, boolean load) {
        lookTextView.setSelected(tabId == 0);
        fortuneTextView.setSelected(tabId == 1);
        // Passes true when the fortune tab is the target, which moves the indicator under the
        // fortune label.
        animateTabIndicator(tabId == 1);

        selectedTab = tabId;
        if (selectedTab == 0) {
            //Horoscope Looks tab
            if (headerOuterView != null) {
                headerOuterView.setVisibility(View.GONE);
            }

            // Restores the header state last reported by looksItemListener so the empty view
            // matches this tab.
            updateEmptyView(lookHeaderVisible, lookHeaderExpanded);
            if (looksAdapter != null) {
                // The existing adapter is reattached to the shared list, then reloaded only if an
                // account or refresh event marked it stale.
                looksAdapter.setParentView(listView);
                if (looksAdapter.needsRefresh && !looksAdapter.isLoading()) {
                    looksAdapter.refresh();
                }
            } else {
                looksAdapter = new PfHoroscopeLooksListAdapter(getActivity(), listView,
                        R.layout.bc_view_item_horoscope, looksItemListener, locale);
                // The load flag only controls the first fetch of the looks adapter; the fortune
                // branch always fetches on creation.
                if (load) {
                    looksAdapter.refresh();
                }
            }
            // Switching the inherited adapter field decides which list onResume refreshes and
            // which tab refreshPage targets.
            adapter = looksAdapter;
        } else {
            //Horoscope Fortune tab
            if (headerOuterView != null) {
                // The daily card is created once on the first visit to the fortune tab; later
                // visits reuse it.
                if (dailyFragment == null) {
                    setupDailyHoroscope();
                }
                headerOuterView.setVisibility(fortuneHeaderVisible? View.GONE:View.VISIBLE);
            }

            updateEmptyView(fortuneHeaderVisible, fortuneHeaderExpanded);

            if (followingPostAdapter != null) {
                followingPostAdapter.setParentView(listView);
                // A different view in the layout means the header was re-inflated, so the pager is
                // rebuilt and its first selection is again not logged.
                if (bannerPager != fragmentView.findViewById(R.id.bc_horo_header_view_pager)) {
                    bannerScrolled = false;
                    initBannerPager();
                }
                if (followingPostAdapter.needsRefresh && !followingPostAdapter.isLoading()) {
                    followingPostAdapter.refresh();
                }
            } else {
                followingPostAdapter = new HoroscopeAdapter(getActivity(), listView,
                        R.layout.bc_view_item_following_post, followingItemListener, locale);
                // The adapter must exist before initBannerPager, because the pager's initial
                // selection calls selectHoroscope on it.
                initBannerPager();
                // Automatic paging is turned off for the fortune list before the first refresh.
                followingPostAdapter.setAutoLoadEnabled(false);
                followingPostAdapter.refresh();
            }
            adapter = followingPostAdapter;
        }

        ((RecyclerView)listView).scrollToPosition(0);
        ((RecyclerView)listView).startNestedScroll(RecyclerView.SCROLL_AXIS_VERTICAL);
        ((RecyclerView)listView).fling(0,
                -ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity());
        ((RecyclerView)listView).setNestedScrollingEnabled(true);
        // Each switch resets the list to the top; the negative velocity flings upward, and with
        // nested scrolling enabled RecyclerView also offers that fling to nested-scrolling
        // parents.
        updateScrollTopButton(listView, scrollTopButton);
    }

    private void animateTabIndicator(final boolean lookToFortune) {
        if (toolBarSelector == null || lookTextView == null || fortuneTextView == null) {
            return;
        }
        int viewWidth = toolBarSelector.getWidth();
        int destWidth = fortuneTextView.getWidth();
        // A zero width means the views have not been laid out yet; a one-shot layout listener
        // removes itself and calls this method again. The two checks below repeat this pattern for
        // the other views.
        if (destWidth == 0) {
            //text view not laid out, wait and retry
            fortuneTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int ritht, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabIndicator(lookToFortune);
                }
            });
            return;
        }

        int sourceWidth = lookTextView.getWidth();
        if (sourceWidth == 0) {
            //text view not laid out, wait and retry
            lookTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int ritht, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabIndicator(lookToFortune);
                }
            });
            return;

        }

        if (viewWidth == 0) {
            //view not laid out, wait and retry
            toolBarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int ritht, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabIndicator(lookToFortune);
                }
            });
            return;
        }

        // Using the wider label gives the indicator the same width under both tabs.
        destWidth = Math.max(destWidth, sourceWidth);

        //Get X position of destination tab
        View toTextView = lookToFortune? fortuneTextView : lookTextView;
        View toParentView = (View)toTextView.getParent();
        // With pivot 0 the scale keeps the left edge fixed. For example, a 240 px indicator under
        // a 120 px label gets a scale of 0.5.
        float destScaleX = destWidth/(float)viewWidth;
        // Centres the indicator in the tab's parent using integer halves. A parent at left 360 and
        // 360 px wide with a 120 px label gives 360 + (180 - 60) = 480.
        float destTransX = toParentView.getLeft() + (toParentView.getWidth()/2 - destWidth/2);

        // Cancels a running slide so quick tab taps don't stack animations; the scale is applied
        // at once and only the translation animates.
        toolBarSelector.animate().cancel();
        toolBarSelector.setPivotX(0);
        toolBarSelector.setScaleX(destScaleX);
        if (toolBarSelector.getVisibility() == View.VISIBLE) {
            toolBarSelector.animate().translationX(destTransX).setDuration(200).start();
        } else {
            toolBarSelector.setScaleX(destScaleX);
            toolBarSelector.setTranslationX(destTransX);
            toolBarSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the reported header state so selectTab can restore it when returning to the looks tab.
     */
    private final PostListListener looksItemListener = new AdapterCallback() {
        @Override
        public void onStateChanged(boolean visible, boolean expended) {
            lookHeaderVisible = visible;
            lookHeaderExpanded = expended;
            super.onStateChanged(lookHeaderVisible, expended);
        }
    };
    private final PostListListener followingItemListener = new AdapterCallback() {
        @Override
        public void onStateChanged(boolean visible, boolean expended) {
            // Once the daily card's page is ready the list header is treated as hidden, which
            // keeps the outer header visible through updateEmptyView.
            fortuneHeaderVisible = visible && !(dailyFragment != null && dailyFragment.isPageReady());
            fortuneHeaderExpanded = expended;
            super.onStateChanged(fortuneHeaderVisible, expended);
        }
    };
}
