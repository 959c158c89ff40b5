/*
 * Shows a feed of looks for one of two salons, makeup ("YMK") or nails ("YCN"), under a header
 * that holds an ad slideshow, a two-tab selector, a horizontal brand strip and a full-screen brand
 * grid popup. onCreateView builds the header, creates the LookListAdapter, picks the starting
 * salon from the activity's "tab" extra, then loads ads and brands for it. Each tab click repeats
 * that work: it switches the adapter region, refreshes the feed, moves the selector bar, reloads
 * ads and refetches brands. salonType is the shared value that loadBrands reads, so it must be set
 * before brands load. Account changes and feed expiry only mark the adapter for refresh, and
 * onResume performs that refresh.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.LookListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfilePostListAdapter;
import com.torletro.beautycircle.controller.adapter.UserListAdapter;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

import w.AdapterView;
import w.HorizontalGridView;

public class LookSalonFragment extends PostListFragment {
    /**
     * Holds "makeup" or "nail" once a tab is clicked; it starts from the intent's "tab" extra and
     * is passed on when a brand profile opens.
     */
    public String tabType;
    /**
     * Region code of the active salon, "YMK" or "YCN"; loadBrands sends it as the only region
     * filter.
     */
    public String salonType;
    private TextView makeupText, nailsText;
    private View toolBarSelector;
    private SlideShowView adPanel;
    private HorizontalGridView brandsList;
    private UserListAdapter headerAdapter;
    private UserListAdapter userGridAdapter;
    private GridView userGridView;
    private ViewGroup userGridPopup;
    /**
     * Becomes true once a campaign group is shown in the ad panel, and is reported in the "show"
     * page view events.
     */
    private boolean needsRefresh = false;
    /**
     * Does not reload anything itself; it only flags the adapter so the next onResume refreshes
     * the feed for the new account.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo info) {
            Log.d();
            if(adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };

    /**
     * Handles clicks on the brand strip, which is a w.HorizontalGridView and so needs the
     * w.AdapterView listener type; the popup grid uses the platform type below.
     */
    private final PostListListener itemListener = new PageableListViewFragment.AdapterCallback();
    private final AdapterView.OnItemClickListener headerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The brand's UserInfo is read from the item view's tag, and items without a tag are
            // ignored.
            UserInfo userInfo = (UserInfo) view.getTag();
            if (userInfo != null) {
                // The region reported in the event comes from the adapter's current region, so the
                // event matches the visible tab.
                if("YMK".equals(((LookListAdapter) adapter).getRegion())) {
                    new LooksalonPageViewEvent("brand",
                            "YMK", 0L, false, userInfo.id);
                } else {
                    new LooksalonPageViewEvent("brand",
                            "YCN", 0L, false, userInfo.id);
                }
                Intents.openUserProfile(getActivity(), userInfo.id, MeTabItem.MeListMode.Look, tabType);
            }
        }
    };
    /**
     * Popup grid counterpart of the strip listener, with the same event and navigation for the
     * platform GridView.
     */
    private final android.widget.AdapterView.OnItemClickListener gridItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            UserInfo userInfo = (UserInfo) view.getTag();
            if (userInfo != null) {
                if("YMK".equals(((LookListAdapter) adapter).getRegion())) {
                    new LooksalonPageViewEvent("brand",
                            "YMK", 0L, false, userInfo.id);
                } else {
                    new LooksalonPageViewEvent("brand",
                            "YCN", 0L, false, userInfo.id);
                }

                Intents.openUserProfile(getActivity(), userInfo.id, MeTabItem.MeListMode.Look, tabType);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Activity act = getActivity();
        // Both the activity and its intent may be absent, so tabType falls back to null, which
        // selects the makeup tab below.
        final Intent intent= act != null? act.getIntent():null;
        tabType = intent != null?intent.getStringExtra("tab"):null;
        if (act instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) act;
            baseActivity.setTopBarTitle(R.string.bc_discovery_look);
        }
        initListView(inflater, view, R.layout.bc_view_header_look_salon, R.layout.bc_view_footer);
        if (headerView != null) {
            adPanel = (SlideShowView) headerView.findViewById(R.id.bc_look_salon_ad_panel);
            toolBarSelector = headerView.findViewById(R.id.SalonToolBarSelector);
            makeupText = (TextView) headerView.findViewById(R.id.bc_looks_makeup_text);
            headerView.findViewById(R.id.bc_look_tab_makeup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tabType changes even when the adapter is not a LookListAdapter, while the
                    // region switch and feed refresh happen only when it is.
                    tabType = "makeup";
                    if (adapter instanceof LookListAdapter) {
                        // The page view event is sent before the region changes, so it carries the
                        // sourceId the adapter holds at the moment of the click.
                        new LooksalonPageViewEvent("show",
                                "YMK", ((LookListAdapter) adapter).sourceId, needsRefresh, 0L);

                        salonType = "YMK";

                        ((LookListAdapter) adapter).setRegion("YMK");

                        adapter.refresh();
                        animateTabSelector(false);
                    }

                    loadCampaignAds(getActivity(), adPanel, "ymk_look", "LookSalonMKD");

                    loadBrands();
                }
            });
            nailsText = (TextView) headerView.findViewById(R.id.bc_looks_nails_text);
            headerView.findViewById(R.id.bc_look_tab_nails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the makeup handler with the "YCN" region, the "ycn_look" ad group
                    // and the selector moved to the nails tab.
                    tabType = "nail";
                    if (adapter instanceof LookListAdapter) {
                        new LooksalonPageViewEvent("show",
                                "YCN", ((LookListAdapter) adapter).sourceId, needsRefresh, 0L);

                        salonType = "YCN";

                        ((LookListAdapter) adapter).setRegion("YCN");

                        adapter.refresh();
                        animateTabSelector(true);
                    }

                    loadCampaignAds(getActivity(), adPanel, "ycn_look", "LookSalonMKD");

                    loadBrands();
                }
            });

            brandsList = (HorizontalGridView) headerView.findViewById(R.id.bc_looks_brands_list);
            headerAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
            brandsList.setAdapter(headerAdapter);
            headerAdapter.setUserListType(NetworkUser.UserListType.BRAND);
            headerAdapter.setListener((ProfilePostListAdapter)adapter);
        }
        // The feed adapter is created only after the header is wired, and it replaces whatever
        // adapter field value the header setup saw.
        adapter = new LookListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, itemListener);
        // Set footer resource for pull-up to fetch data.
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);

        // Any value other than "nail", including null, opens on the makeup salon.
        if ("nail".equals(tabType)) {
            salonType = "YCN";
            ((LookListAdapter) adapter).setRegion("YCN");
            animateTabSelector(true);
            loadCampaignAds(getActivity(), adPanel, "ycn_look", "LookSalonMKD");
        } else {
            salonType = "YMK";
            ((LookListAdapter) adapter).setRegion("YMK");
            animateTabSelector(false);
            loadCampaignAds(getActivity(), adPanel, "ymk_look", "LookSalonMKD");
        }
        // Auto loading is turned off before the first refresh; the footer layout set above is used
        // for pull-up loading instead.
        adapter.setAutoLoadEnabled(false);
        adapter.refresh();

        // Tapping the popup's backdrop always closes it.
        userGridPopup = (ViewGroup) view.findViewById(R.id.bc_user_grid_popup);
        userGridPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup(false);
            }
        });

        userGridView = (GridView) userGridPopup.findViewById(R.id.bc_user_grid_view);
        userGridAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        userGridView.setAdapter(userGridAdapter);
        userGridAdapter.setUserListType(NetworkUser.UserListType.BRAND);

        // Brands load after salonType has been set by the branch above, so the first request is
        // filtered by the starting salon.
        loadBrands();
        setupCreatePostButton(view, true, false, false);
        showEmptyView(view, 0, true);

        // Registered here and removed in onDestroy, so the listener lives for the whole fragment
        // and not only its view.
        AccountManager.addAccountListener(accountListener);
        attachBottomBar();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is true when no account token exists; it is reported together with
        // needsRefresh.
        boolean isAccount = (AccountManager.getAccountToken() == null);
        if ("YMK".equals(((LookListAdapter) adapter).getRegion())) {
            new LooksalonPageViewEvent("show",
                    "YMK", 0L, needsRefresh || isAccount, 0L);
        } else {
            new LooksalonPageViewEvent("show",
                    "YCN", 0L, needsRefresh || isAccount, 0L);
        }

        // An expired feed is turned into a pending refresh so that the single check below handles
        // both expiry and account changes.
        if (adapter != null && adapter.isExpired()) {
            adapter.needsRefresh = true;
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.needsRefresh) {
            adapter.refresh();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    /**
     * Returns the adapter's sourceId, or 0 when the adapter is not a LookListAdapter.
     */
    public long getSalonId() {
        if (adapter instanceof LookListAdapter) {
            return ((LookListAdapter) adapter).sourceId;
        } else {
            return 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 48148 reloads the feed.
        if (requestCode == 48148 && adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * A null argument toggles the current visibility, while true or false forces it. Only the
     * adapter whose view becomes visible is notified, which redraws it from the brand list both
     * adapters received.
     */
    private void togglePopup(Boolean visible) {
        boolean toVisible = visible == null ? (userGridPopup.getVisibility() != View.VISIBLE) : visible;
        if (toVisible) {
            // Sync Header and Popup adapter.
            userGridAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.VISIBLE);
        } else {
            // Sync Header and Popup adapter.
            headerAdapter.notifyDataSetChanged();
            userGridPopup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to close an open popup; otherwise false lets the caller handle it.
        if (userGridPopup.getVisibility() == View.VISIBLE) {
            togglePopup(false);
            return true;
        }
        return false;
    }

    /**
     * Sizes and positions the selector bar under the chosen tab. If any of the three views has not
     * been laid out yet (width 0), it registers a one-shot layout listener that removes itself and
     * retries, checking nails, then makeup, then the selector.
     */
    private void animateTabSelector(final boolean nails) {
        if (toolBarSelector == null || makeupText == null || nailsText == null)
            return;
        final int selectorWidth = toolBarSelector.getWidth();
        final int nailsWidth = nailsText.getWidth();
        if (nailsWidth == 0) {
            // Need to wait for nailsText layout
            nailsText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabSelector(nails);
                }
            });
            return;
        }
        final int makeupWidth = makeupText.getWidth();
        if (makeupWidth == 0) {
            // Need to wait for makeupText layout
            makeupText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabSelector(nails);
                }
            });
            return;
        }
        if (selectorWidth == 0) {
            // Need to wait for selector layout
            toolBarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateTabSelector(nails);
                }
            });
            return;
        }
        // The bar takes the wider label's width for both tabs. For example, label widths 100 and
        // 120 with a 40 px selector give fullWidth 120 and scaleX 3.0.
        final int fullWidth = Math.max(nailsWidth, makeupWidth);
        View tabView = (View) (nails ? nailsText : makeupText).getParent();
        final float scaleX = (float) fullWidth / selectorWidth;
        // The tab's center minus half the bar width, using integer halves. A tab at left 200 and
        // width 180 with fullWidth 120 gives 200 + 90 - 60 = 230, so the bar is centered under
        // that tab.
        final float translateX = (tabView.getLeft() + tabView.getWidth() / 2) - (fullWidth / 2);
        makeupText.setSelected(!nails);
        nailsText.setSelected(nails);
        // A running slide is cancelled first so its end does not overwrite the new position.
        toolBarSelector.animate().cancel();
        // A pivot of 0 makes the scale grow from the bar's left edge, which is what lets
        // translateX place that edge directly.
        toolBarSelector.setPivotX(0);
        toolBarSelector.setScaleX(scaleX);
        // An already visible bar slides over 200 ms. A hidden bar, as on the first call, jumps
        // into place and is then shown, so it never animates in from a wrong spot.
        if (toolBarSelector.getVisibility() == View.VISIBLE) {
            toolBarSelector.animate().translationX(translateX).setDuration(200L).start();
        } else {
            toolBarSelector.setScaleX(scaleX);
            toolBarSelector.setTranslationX(translateX);
            toolBarSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a signed-out user (no account token) gets the named campaign first. Signed-in users go
     * straight to the regular ad group.
     */
    private void loadCampaignAds(final Activity activity, final SlideShowView adPanel, final String adGroup, final String adCampaign) {
        if(AccountManager.getAccountToken() == null){
            CampaignGroup.findByName(adCampaign)
                    .then(new PromisedTask.ResultCallback() {
                        @Override
                        public void onDone(Object group) {
                            handleResult((CampaignGroup) group);
                        }

                        public void handleResult(CampaignGroup result) {
                            // A missing campaign goes through onError, so both the not-found and
                            // failure paths fall back to the regular ads.
                            if (result == null) {
                                onError(-Integer.MAX_VALUE);
                            }else{
                                adPanel.setCampaignGroup(activity, result);
                                // Showing the campaign also sets the registration source to "mkd"
                                // and marks needsRefresh for the page view events.
                                RegisterEvent.sources = "mkd";
                                needsRefresh = true;
                            }
                        }

                        @Override
                        public void onError(int errorCode) {
                            // The fallback requests the regular ad group and clears the campaign
                            // from the panel.
                            loadAds(activity, adPanel, adGroup);
                            adPanel.setCampaignGroup(activity, null);
                        }
                    });
        }else {
            loadAds(activity, adPanel, adGroup);
        }
    }

    private void loadAds(final Activity activity, final SlideShowView adPanel, final String adGroup) {
        // Nothing is requested when the header has no ad panel.
        if (adPanel == null)
            return;
        CampaignGroup.findByName(adGroup)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    public void onDone(Object group) {
                        handleResult((CampaignGroup) group);
                    }

                    public void handleResult(CampaignGroup result) {
                        // A null group found by name is passed to the panel just as a failure
                        // passes null.
                        adPanel.setCampaignGroup(activity, result);
                    }

                    @Override
                    public void onError(int data) {
                        adPanel.setCampaignGroup(activity, null);
                    }
                });
    }

    /**
     * Fetches users in the "Brand" category for the current salonType only, and hands a non-null
     * result list to showBrands.
     */
    private void loadBrands() {
        ArrayList<String> categories = new ArrayList<>();
        categories.add("Brand");
        ArrayList<String> regions = new ArrayList<>();
        regions.add(salonType);

        // The strip adapter's region code is set before the request, so it matches the region
        // being fetched.
        headerAdapter.regionCode = salonType;
        NetworkUser.listUsers(categories, regions, AccountManager.getUserId(), 0, 999)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object data) {
                        handleResult((NetworkCommon.PageResult) data);
                    }

                    protected void handleResult(NetworkCommon.PageResult<UserInfo> data) {
                        // A null page or null results list is turned into a failure with its own
                        // code instead of an empty brand list.
                        if (data != null && data.results != null) {
                            ArrayList<UserInfo> users = data.results;
                            showBrands(users);
                        } else {
                            fail(-Integer.MAX_VALUE+2);
                        }
                    }
                });
    }

    /**
     * An empty list hides the whole brand section. Otherwise both adapters get the same users: the
     * strip keeps the server order and the popup grid is sorted by display name.
     */
    private void showBrands(List<UserInfo> users) {
        int total = users.size();

        if (headerView == null) {
            Log.e("mHeaderView null");
            return;
        }

        // The outer brand section may be missing from the header layout, so every use of it below
        // checks for null first.
        final View brandsOuter = headerView.findViewById(R.id.bc_looks_brands_outer);
        if (total == 0) {
            if (brandsOuter != null) {
                brandsOuter.setVisibility(View.GONE);
            }
            Log.i("No data, hide the Brands view.");
        } else {
            headerAdapter.clear();
            headerAdapter.addAll(users);
            // Item click listeners are attached only once brands exist, so taps on an empty list
            // do nothing.
            brandsList.setOnItemClickListener(headerItemClickListener);

            userGridAdapter.clear();
            userGridAdapter.addAll(users);
            userGridAdapter.setUserListType(NetworkUser.UserListType.BRAND);
            userGridAdapter.sort(UserInfo.comparatorOfDisplayName);
            userGridView.setOnItemClickListener(gridItemClickListener);

            if (brandsOuter != null) {
                brandsOuter.setVisibility(View.VISIBLE);
                View header = brandsOuter.findViewById(R.id.bc_looks_brands_header);
                View seeAllButton = brandsOuter.findViewById(R.id.bc_looks_brands_see_all);
                // Show See All button if header item count over 4
                if (total >= 5) {
                    header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            togglePopup(null);
                        }
                    });
                    if (seeAllButton != null) {
                        seeAllButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Clearing the listener matters when a later load returns fewer brands than an
                    // earlier one, for example after a tab switch.
                    header.setOnClickListener(null);
                    if (seeAllButton != null) {
                        seeAllButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
