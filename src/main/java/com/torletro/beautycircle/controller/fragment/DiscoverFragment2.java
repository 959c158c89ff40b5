/*
 * Shows the posts of one event in a list whose header holds a slide-show ad panel filled from a
 * named campaign group. onCreateView builds the list and passes the hosting activity's intent to
 * loadIntentArgs, which copies the event fields, builds and refreshes an EventPostsAdapter, then
 * loads the campaign group into the panel. An account listener, added in onCreateView and removed
 * in onDestroy, only marks the adapter stale. onResume reloads a stale adapter and logs post
 * views, and onPause resets the adapter's tracking.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.EventPostsAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

public class DiscoverFragment2 extends PostListFragment {

    public String typeName;
    public boolean shopMode;
    public boolean adsEnabled;
    private SlideShowView adPanel;
    private CampaignGroup campaignGroup;
    /**
     * Set from the "eventId" extra, which defaults to 0 when the intent lacks it.
     */
    private Long eventId;
    private String locale;
    private String sourceType;
    private String sourceId;

    /**
     * Only flags the adapter; the reload happens at the next onResume, not at the moment the
     * account changes.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };
    private final PostListListener itemListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        // The discover header layout is the one that holds the ad panel looked up next.
        initListView(inflater, v, R.layout.bc_view_header_discover, R.layout.bc_view_footer);

        this.adPanel = (SlideShowView) headerView.findViewById(R.id.bc_discover_ad_panel);

        FragmentActivity activity = getActivity();
        // With no activity the intent is null, so the event fields keep their values, and adapter
        // setup then stops on its own null-activity check.
        Intent it = activity != null ? activity.getIntent() : null;
        loadIntentArgs(it);

        setupCreatePostButton(v, true, false, false);

        showEmptyView(v, 0, true);
        AccountManager.addAccountListener(accountListener);
        this.attachBottomBar();
        return v;
    }

    /**
     * Returns early when no list view exists yet, so no adapter is built without a list to attach
     * to; a later call with a new intent replaces the adapter.
     */
    public void loadIntentArgs(Intent intent) {
        if (listView == null) {
            return;
        }

        if (intent != null) {
            this.eventId = intent.getLongExtra("eventId", 0L);
            this.locale = intent.getStringExtra("locale");
            this.typeName = intent.getStringExtra("typeName");
            this.shopMode = intent.getBooleanExtra("IsShopMode", false);
            this.sourceType = intent.getStringExtra("SourceType");
            this.sourceId = intent.getStringExtra("SourceId");
        }

        setupAdapter();

        loadCampaignGroup(adPanel);
    }

    private void setupAdapter() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e("getActivity() null");
            return;
        }

        // The event id goes in twice, once as a Long and once as its text form.
        adapter = new EventPostsAdapter(activity, listView, R.layout.bc_view_item_discover_list, eventId, locale, sourceType, (eventId).toString(), itemListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        ((EventPostsAdapter) adapter).prepareHeader();
        // Auto-loading is turned off, so the explicit refresh on the next line loads the first
        // page.
        adapter.setAutoLoadEnabled(false);
        adapter.refresh();

        // Copied from the public adsEnabled flag only after the first refresh has been issued;
        // nothing in this class sets adsEnabled, so it stays false unless something outside sets
        // it.
        adapter.forceRefresh = adsEnabled;
    }

    /**
     * Gives the banner mask and the list background the same color; notifyDataSetChanged redraws
     * the rows with the new tint. Without an adapter only the background changes.
     */
    public void setListBackgroundColor(int color) {
        if (adapter != null && adapter instanceof EventPostsAdapter) {
            ((EventPostsAdapter)adapter).setBannerMaskTint(color);
            adapter.notifyDataSetChanged();
        }
        if (listView != null) {
            listView.setBackgroundColor(color);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            ((EventPostsAdapter) adapter).resetTracking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Expiry is only logged; a reload happens only when needsRefresh is set, for example
            // by the account listener.
            if (adapter.isExpired()) {
                Log.d("Set ForcedRefresh by refresh expired.");
            }
            if (adapter.needsRefresh) {
                adapter.refresh();
            }
            ((EventPostsAdapter) adapter).logPostViews();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 48148 && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null panel is skipped. A cached group that has campaigns is reused, and it is applied only
     * when the panel is still empty, so an open slide show is not reset on each call.
     */
    private void loadCampaignGroup(final SlideShowView adPanel) {
        if (adPanel == null) {
            return;
        }

        if (campaignGroup != null && campaignGroup.campaigns != null && !campaignGroup.campaigns.isEmpty()) {
            if (adPanel.isEmpty()) {
                adPanel.setCampaignGroup(getActivity(), campaignGroup);
            }
            return;
        }

        String name = "shopthelook";
        // Picks the group name. For example, shopMode false with typeName "nail" gives
        // "specialevent_ycn", while shopMode true with "nail" keeps "shopthelook", as does any
        // other type.
        if (!shopMode && !TextUtils.isEmpty(typeName) && typeName.equals("nail")) {
            name = "specialevent_ycn";
        } else if (!shopMode && !TextUtils.isEmpty(typeName) && typeName.equals("makeup")) {
            name = "specialevent_ymk";
        }

        CampaignGroup.findByName(name).then(new PromisedTask.ResultCallback() {
            @Override
            public void onDone(Object result) {
                handleResult((CampaignGroup) result);
            }

            public void handleResult(CampaignGroup result) {
                // The result can be null when no group has that name; a null or empty group fails
                // the cache check above, so the next call fetches again.
                DiscoverFragment2.this.campaignGroup = result;
                adPanel.setCampaignGroup(DiscoverFragment2.this.getActivity(), DiscoverFragment2.this.campaignGroup);
            }

            @Override
            public void onError(int errorCode) {
                // On error the panel gets a null group, and the cached field is left as it was.
                adPanel.setCampaignGroup(DiscoverFragment2.this.getActivity(), null);
            }
        });
    }
}
