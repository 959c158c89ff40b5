/*
 * Shows a list of brand or editorial accounts, chosen by the "UserListType" intent extra, and
 * drives a post list from their ids. loadUsers fetches up to 999 users with the matching tag and
 * caches the result in the database under a key built from the list type and the current user id.
 * If the request fails, the cached copy is shown instead. The users fill a horizontal panel in the
 * list header and a grid popup sorted by display name. Follow changes broadcast through
 * RefreshManager are stored in the static followStates map and applied to every later fetch. They
 * also set needsReload, so onResume refetches the users.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfilePostListAdapter;
import com.torletro.beautycircle.controller.adapter.UserListAdapter;
import com.torletro.beautycircle.controller.clflurry.BrandFollowEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialFollowEvent;
import com.torletro.beautycircle.controller.clflurry.ProfileEvent;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;

import w.AdapterView;
import w.HorizontalGridView;

/**
 * Each UserListAdapter gets the ProfilePostListAdapter as its listener, and the code casts the
 * inherited adapter to that type throughout.
 */
public class UserListFragment2 extends PostListFragment {
    private NetworkUser.UserListType listType;
    private ArrayList<UserInfo> users;
    /**
     * The ids are in server order, matching users. They are handed to the post adapter as its post
     * ids, so the post list follows the panel order rather than the sorted grid.
     */
    private Long[] userIds;
    private HorizontalGridView userListPanel;
    private UserListAdapter publicationAdapter;
    private ViewGroup gridPopup;
    private GridView gridView;
    private UserListAdapter gridAdapter;
    /**
     * Set by every follow-change event and cleared only by a successful reloadUsers. A failed
     * reload therefore leaves it true, and the next onResume tries again.
     */
    private boolean needsReload;
    /**
     * Static, so it is shared by all instances and outlives any one fragment. It maps a user id to
     * the last follow flag seen in an event. After put(42, true), any later fetch marks user 42 as
     * followed whatever the server sent. Only refreshPage clears it.
     */
    static LongSparseArray<Boolean> followStates = new LongSparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent intent = null;
        // When the fragment is detached, activity and intent stay null, so listType ends up null.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            intent = activity.getIntent();

        // A missing extra also gives null. No tag is then added in loadUsers, so the request goes
        // out with an empty tag list and the title is left unchanged.
        listType = intent != null ?
                (NetworkUser.UserListType) intent.getSerializableExtra("UserListType") : null;

        initListView(inflater, root, R.layout.bc_view_header_userlist, R.layout.bc_view_footer);

        // The adapters must exist before loadUsers at the end of this method, because its callback
        // fills them.
        adapter = new ProfilePostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, null, itemListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        userListPanel = (HorizontalGridView) headerView.findViewById(R.id.bc_user_list_panel);
        publicationAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        userListPanel.setAdapter(publicationAdapter);
        publicationAdapter.setUserListType(listType);
        publicationAdapter.setListener((ProfilePostListAdapter) adapter);
        gridPopup = (ViewGroup) root.findViewById(R.id.bc_user_grid_popup);
        // A tap on the popup's own background, outside the grid items, closes it.
        gridPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGridPopupVisible(false);
            }
        });
        gridView = (GridView) gridPopup.findViewById(R.id.bc_user_grid_view);
        gridAdapter = new UserListAdapter(getActivity(), R.layout.bc_view_item_publications, R.id.bc_publications_name);
        gridView.setAdapter(gridAdapter);
        gridAdapter.setUserListType(listType);
        gridAdapter.setListener((ProfilePostListAdapter) adapter);

        loadUsers(activity);

        setupCreatePostButton(root, true, false, false);
        super.showEmptyView(root, 0, true);

        // Both registrations are undone in onDestroy. Without that, the static managers would keep
        // calling a destroyed fragment.
        AccountManager.addAccountListener(accountListener);
        RefreshManager.followChange.addListener(refreshListener);
        attachBottomBar();
        return root;
    }

    private void loadUsers(BaseActivity activity) {
        ArrayList<String> tagList = new ArrayList<>();

        // Editorial lists use the tag "Publisher" and brand lists use "Brand". The same mapping is
        // repeated in reloadUsers and must be kept in sync there.
        if (listType == NetworkUser.UserListType.EDITORIAL) {
            activity.setTopBarTitle(R.string.bc_discovery_editorial);
            tagList.add("Publisher");
            ((ProfilePostListAdapter) adapter).setUserListType(NetworkUser.UserListType.EDITORIAL);
        } else if (listType == NetworkUser.UserListType.BRAND) {
            activity.setTopBarTitle(R.string.bc_brands_title);
            tagList.add("Brand");
            ((ProfilePostListAdapter) adapter).setUserListType(NetworkUser.UserListType.BRAND);
        }

        // onError turns the indicator off again.
        setRefreshing(true);
        // Offset 0 and limit 999 fetch everything in a single page. No later page is ever
        // requested.
        NetworkUser.listUsersByType(AccountManager.getUserId(), 0, 999, tagList).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<UserInfo>>() {
            // For a brand list and user id 7 the key is "NetworkUser.listByType_BRAND_7", so each
            // list type and account gets its own cache row. onError reads with the same key.
            private String getKey() {
                return "NetworkUser.listByType_" + listType + "_" + AccountManager.getUserId();
            }

            @Override
            protected void onDone(NetworkCommon.PageResult<UserInfo> result) {
                // A missing body is routed to fail() with a fixed code rather than shown as an
                // empty list.
                if (result == null || result.results == null) {
                    fail(-2147483645);
                    return;
                }

                // Local follow overrides are applied before caching, so the stored copy already
                // carries them.
                applyFollowStates(result.results);
                NetworkUser.ListFollowingResult.Users cacheObject = new NetworkUser.ListFollowingResult.Users();
                cacheObject.results = result.results;
                cacheObject.totalSize = result.totalSize;

                Cache cache = new Cache();
                cache.id = getKey();
                cache.type = "NetworkUser.listByType";
                cache.lastModified = new Date(System.currentTimeMillis());
                // The data is stored as the object's toString() and parsed back with
                // Model.fromJson in onError. Both must stay in the same JSON form for the cache
                // fallback to work.
                cache.data = cacheObject.toString();
                DatabaseManager.getSecondDao().insertCache(cache);

                showUsers(result.results);
            }

            // Used by both the network path and the cache path. It replaces the users field and
            // rebuilds userIds from it.
            private void showUsers(ArrayList<UserInfo> users) {
                UserListFragment2.this.users = users;
                int userSize = UserListFragment2.this.users.size();
                userIds = new Long[UserListFragment2.this.users.size()];
                for (int i = 0; i < userSize; i++) {
                    userIds[i] = UserListFragment2.this.users.get(i).id;
                }
                publicationAdapter.clear();
                publicationAdapter.addAll(UserListFragment2.this.users);
                userListPanel.setOnItemClickListener(panelItemClick);

                gridAdapter.clear();
                gridAdapter.addAll(UserListFragment2.this.users);
                gridAdapter.setUserListType(listType);
                // Only the grid is sorted; the header panel keeps the server order.
                gridAdapter.sort(UserInfo.comparatorOfDisplayName);
                gridView.setOnItemClickListener(gridItemClick);

                // The post list is driven by the fixed set of user ids. Auto-loading is switched
                // off so the adapter does not page beyond that set, and refresh() then loads it.
                if (adapter instanceof ProfilePostListAdapter) {
                    ((ProfilePostListAdapter) adapter).setPostIds(userIds);
                    adapter.setAutoLoadEnabled(false);
                    adapter.refresh();
                }

                // With five or more users the top bar offers the full grid
                FragmentActivity fragmentActivity = getActivity();
                if (userSize >= 5 && fragmentActivity instanceof PostListActivity)
                    ((PostListActivity) fragmentActivity).getTopBar().setButtons(-503316480, TopBarFragment.ButtonStyle.DEFAULT, 0, R.string.bc_see_all);

            }

            @Override
            protected void onError(int errCode) {
                // If the cache holds no row for this key, or the row cannot be parsed, the lists
                // stay as they were and only the indicator is cleared.
                super.onError(errCode);
                Cache cache = DatabaseManager.getSecondDao().getCache(getKey());
                if (cache != null) {
                    NetworkUser.ListFollowingResult.Users cacheObject = Model.fromJson(NetworkUser.ListFollowingResult.Users.class, cache.data);
                    if (cacheObject != null)
                        showUsers(cacheObject.results);
                }
                setRefreshing(false);
            }
        });
    }

    /**
     * Changes the UserInfo objects in place, and only for ids present in the map. When the map is
     * empty the loop is skipped.
     */
    private void applyFollowStates(ArrayList<UserInfo> users) {
        if (followStates.size() > 0) {
            for (UserInfo user : users) {
                if (followStates.indexOfKey(user.id) >= 0)
                    user.isFollowed = followStates.get(user.id);
            }
        }
    }

    /**
     * A quieter refetch. It sets no title, shows no refreshing indicator, writes no cache and
     * leaves the post list alone; it only refills both user adapters. Without an onError, a
     * failure just leaves needsReload set.
     */
    private void reloadUsers() {
        ArrayList<String> tagList = new ArrayList<>();

        if (listType == NetworkUser.UserListType.EDITORIAL) {
            tagList.add("Publisher");
        } else if (listType == NetworkUser.UserListType.BRAND) {
            tagList.add("Brand");
        }

        NetworkUser.listUsersByType(AccountManager.getUserId(), 0, 999, tagList).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<UserInfo>>() {
            @Override
            protected void onDone(NetworkCommon.PageResult<UserInfo> result) {
                if (result == null || result.results == null) {
                    fail(-2147483645);
                    return;
                }
                needsReload = false;
                users = result.results;
                applyFollowStates(users);
                publicationAdapter.clear();
                publicationAdapter.addAll(UserListFragment2.this.users);

                gridAdapter.clear();
                gridAdapter.addAll(UserListFragment2.this.users);
                gridAdapter.sort(UserInfo.comparatorOfDisplayName);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each event is built with the action name and the post adapter's last loaded count. The
        // same pattern recurs for "see_all", "back", "click_brand" and "click_editor".
        if (listType == NetworkUser.UserListType.BRAND)
            new BrandFollowEvent("show", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
        else if (listType == NetworkUser.UserListType.EDITORIAL)
            new EditorialFollowEvent("show", ((ProfilePostListAdapter) adapter).getLastLoadedCount());

        // An expired adapter is marked in the same needsRefresh flag the account listener sets, so
        // a single check below covers both cases.
        if (adapter != null && adapter.isExpired()) {
            adapter.needsRefresh = true;
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.needsRefresh) {
            adapter.refresh();
        }
        if (needsReload) {
            reloadUsers();
        }
    }

    @Override
    public void refreshPage() {
        // A manual refresh drops the local follow overrides. Because showUsers turns auto-load
        // off, once users have been shown a refresh goes to the parent's refreshPage. Before that
        // it repeats the full user fetch.
        followStates.clear();
        if (adapter.isAutoLoadEnabled()) {
            loadUsers((BaseActivity) getActivity());
        } else {
            super.refreshPage();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        RefreshManager.followChange.removeListener(refreshListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code triggers a post-list refresh; other results are left to the
        // parent.
        if (requestCode == 48148 && adapter != null)
            adapter.refresh();
    }

    public void toggleGridPopup() {
        if (gridPopup.getVisibility() == View.VISIBLE) {
            setGridPopupVisible(false);
        } else {
            setGridPopupVisible(true);
        }
    }

    /**
     * The top bar's right button shows as activated while the popup is open. Each branch refreshes
     * the adapter that is about to be on screen, so follow changes made in the other view show up.
     */
    private void setGridPopupVisible(boolean isVisible) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            TopBarFragment topBar = activity.getTopBar();
            if (topBar != null) {
                topBar.setRightButtonActivated(isVisible);
            }
        }

        if (isVisible) {
            if (listType == NetworkUser.UserListType.BRAND)
                new BrandFollowEvent("see_all", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
            else if (listType == NetworkUser.UserListType.EDITORIAL)
                new EditorialFollowEvent("see_all", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
            gridAdapter.notifyDataSetChanged();
            gridPopup.setVisibility(View.VISIBLE);
        } else {
            publicationAdapter.notifyDataSetChanged();
            gridPopup.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the grid is open, Back only closes it and consumes the press. Otherwise the event
        // is logged and false lets the activity handle Back.
        if (gridPopup.getVisibility() == View.VISIBLE) {
            setGridPopupVisible(false);
            return true;
        }
        if (listType == NetworkUser.UserListType.BRAND)
            new BrandFollowEvent("back", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
        else if (listType == NetworkUser.UserListType.EDITORIAL)
            new EditorialFollowEvent("back", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
        return false;
    }

    /**
     * Only marks the post list stale; the refresh itself happens in onResume.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (adapter != null)
                adapter.needsRefresh = true;
        }
    };

    /**
     * The panel uses the AdapterView from package w, because HorizontalGridView is not an
     * android.widget view. The user is read from the item's view tag, not from the position, and
     * taps on views without a tag are ignored.
     */
    private final AdapterView.OnItemClickListener panelItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInfo user = (UserInfo) view.getTag();
            if (user != null) {
                if (listType == NetworkUser.UserListType.BRAND)
                    new BrandFollowEvent("click_brand", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
                else if (listType == NetworkUser.UserListType.EDITORIAL)
                    new EditorialFollowEvent("click_editor", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
                // This source value also applies to editorial lists. The grid listener below sets
                // "brand_page_all", so profile events can tell the two entry points apart.
                ProfileEvent.source = "brand_page";
                Intents.openUserProfile(UserListFragment2.this.getActivity(), user.id, MeTabItem.MeListMode.Unknown);
            }
        }
    };

    /**
     * Mirrors panelItemClick for the popup grid, using the platform's AdapterView type.
     */
    private final android.widget.AdapterView.OnItemClickListener gridItemClick = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            UserInfo user = (UserInfo) view.getTag();
            if (user != null) {
                if (listType == NetworkUser.UserListType.BRAND)
                    new BrandFollowEvent("click_brand", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
                else if (listType == NetworkUser.UserListType.EDITORIAL)
                    new EditorialFollowEvent("click_editor", ((ProfilePostListAdapter) adapter).getLastLoadedCount());
                ProfileEvent.source = "brand_page_all";
                Intents.openUserProfile(UserListFragment2.this.getActivity(), user.id, MeTabItem.MeListMode.Unknown);
            }
        }
    };

    private final RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle args) {
            // Any event, even one with no arguments, sets needsReload. Only events with arguments
            // add a follow override.
            Log.d("FollowChange");
            if (args != null) {
                boolean isFollowed = args.getBoolean("followFlag");
                long userId = args.getLong("userId");
                followStates.put(userId, isFollowed);
            }
            needsReload = true;
        }
    };

    /**
     * Handed to the ProfilePostListAdapter for item callbacks.
     */
    private final PostListListener itemListener = new PageableListViewFragment.AdapterCallback();
}
