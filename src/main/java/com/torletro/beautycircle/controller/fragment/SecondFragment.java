package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.UserProfileActivity;
import com.torletro.beautycircle.controller.adapter.MeLooksAdapter;
import com.torletro.beautycircle.controller.adapter.PfCloudPhotoAdapter;
import com.torletro.beautycircle.controller.adapter.PfUserListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfileLikesAdapter;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.view.widgetpool.common.MeTabScrollView;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/**
 * A user's page: the Me tab (the signed-in user; signed out, the sign-in prompt) or, opened with a
 * "UserId" extra, another user's page. Its tabs list the user's posts, the posts they liked, their
 * followers or the users they follow, and
 * on one's own page the cloud album's photos (the intent's "ListMode" picks the first); the header
 * shows the user, with the account page's button on one's own page and a follow button on
 * another's. A sign-in or sign-out, or a new post, reloads it.
 */
public class SecondFragment extends PostListFragment {

    private Long shownUserId;
    private MeTabItem.MeListMode shownMode;
    private MeTabItem.MeListMode intentMode;
    private MeTabScrollView tabs;

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            loadList();
                        }
                    }
                });
            }
        }
    };

    /** A post was created, edited or deleted (e.g. the user's new post): the list reloads. */
    private final RefreshManager.RefreshListener postListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle data) {
            accountListener.onAccountChanged(AccountManager.getUserInfo());
        }
    };

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shownMode = ((MeTabScrollView.TabItemView) v).getItem().listMode;
            loadList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_fragment_me, container, false);
        initListView(inflater, rootView, R.layout.bc_view_header_me, R.layout.bc_view_footer);
        promoteContainer = (RelativeLayout) rootView.findViewById(R.id.bc_promote_register_container);
        promoteTitle = getString(R.string.bc_promote_register_title_write_posts);
        tabs = (MeTabScrollView) headerView.findViewById(R.id.bc_me_tabs);
        tabs.setTabClickListener(tabClickListener);
        headerView.findViewById(R.id.bc_me_edit_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
            }
        });
        setupCreatePostButton(rootView, true, false, true);
        showEmptyView(rootView, 0, true);
        AccountManager.addAccountListener(accountListener);
        RefreshManager.postEvent.addListener(postListener);
        attachBottomBar();
        intentMode = intentMode();
        shownMode = intentMode;
        loadList();
        return rootView;
    }

    /** The page's tabs: the posts, the likes, on one's own page the cloud album's photos, the followers and the users followed. */
    private static ArrayList<MeTabItem> tabItems(boolean own) {
        ArrayList<MeTabItem> items = new ArrayList<>();
        items.add(tabItem(MeTabItem.MeListMode.Post, R.plurals.bc_me_tab_posts));
        items.add(tabItem(MeTabItem.MeListMode.Like, R.plurals.bc_me_tab_likes));
        if (own) {
            items.add(tabItem(MeTabItem.MeListMode.Photos, R.plurals.bc_me_tab_photos));
        }
        items.add(tabItem(MeTabItem.MeListMode.Follower, R.plurals.bc_me_tab_followers));
        items.add(tabItem(MeTabItem.MeListMode.Following, R.plurals.bc_me_tab_following));
        return items;
    }

    private static MeTabItem tabItem(MeTabItem.MeListMode mode, int nameRes) {
        MeTabItem item = new MeTabItem();
        item.listMode = mode;
        item.fieldNameRes = nameRes;
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Me tab can be turned to another list through the intent (openMeTab).
        MeTabItem.MeListMode mode = intentMode();
        if (mode != intentMode) {
            intentMode = mode;
            shownMode = mode;
            loadList();
        } else if (!sameUser(userId())) {
            loadList();
        }
    }

    private Intent intent() {
        return getActivity() != null ? getActivity().getIntent() : null;
    }

    /** The list the intent asks for: the liked posts, the photos, the followers, the users followed, or else the user's posts. */
    private MeTabItem.MeListMode intentMode() {
        Intent intent = intent();
        Object mode = intent != null ? intent.getSerializableExtra("ListMode") : null;
        return mode == MeTabItem.MeListMode.Like || mode == MeTabItem.MeListMode.Photos
                || mode == MeTabItem.MeListMode.Follower || mode == MeTabItem.MeListMode.Following
                ? (MeTabItem.MeListMode) mode : MeTabItem.MeListMode.Post;
    }

    /** The user of the page: the intent's "UserId", else the signed-in user (null: none). */
    private Long userId() {
        Intent intent = intent();
        if (intent != null && intent.hasExtra("UserId")) {
            return intent.getLongExtra("UserId", 0L);
        }
        return AccountManager.getUserId();
    }

    private boolean sameUser(Long userId) {
        return userId == null ? shownUserId == null : userId.equals(shownUserId);
    }

    private void loadList() {
        shownUserId = userId();
        setPromoteVisible(shownUserId == null);
        if (shownUserId == null) {
            headerView.setVisibility(View.GONE);
            return;
        }
        headerView.setVisibility(View.VISIBLE);
        boolean own = shownUserId.equals(AccountManager.getUserId());
        if (!own && shownMode == MeTabItem.MeListMode.Photos) {
            shownMode = MeTabItem.MeListMode.Post;
        }
        tabs.setTabItems(tabItems(own));
        tabs.setTabSelected(shownMode);
        showUser();
        if (shownMode == MeTabItem.MeListMode.Photos) {
            adapter = new PfCloudPhotoAdapter(getActivity(), listView, R.layout.bc_view_item_cloud_photo, shownUserId, adapterListener);
        } else if (shownMode == MeTabItem.MeListMode.Follower || shownMode == MeTabItem.MeListMode.Following) {
            adapter = new PfUserListAdapter(getActivity(), listView, R.layout.bc_view_item_user_follow, shownUserId, 0L,
                    shownMode == MeTabItem.MeListMode.Follower ? NetworkUser.UserListType.FOLLOWER : NetworkUser.UserListType.FOLLOWING,
                    adapterListener, null);
        } else if (shownMode == MeTabItem.MeListMode.Like) {
            adapter = new ProfileLikesAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, new Long[]{shownUserId}, adapterListener);
        } else {
            adapter = new MeLooksAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, shownUserId, adapterListener);
        }
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // the album's photos load once the album's settings are read
        if (shownMode != MeTabItem.MeListMode.Photos) {
            adapter.refresh();
        }
    }

    /** Shows the page's user: one's own from the account, another as the server tells it. */
    private void showUser() {
        final boolean own = shownUserId.equals(AccountManager.getUserId());
        headerView.findViewById(R.id.bc_me_edit_profile).setVisibility(own ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.bc_me_follow).setVisibility(View.GONE);
        if (own) {
            bindUser(AccountManager.getUserInfo(), true);
            return;
        }
        final Long userId = shownUserId;
        NetworkUser.queryUserInfo(userId, AccountManager.getUserId(), AccountManager.getAccountToken())
                .then(new PromisedTask.ResultCallback<UserInfo>() {
                    @Override
                    protected void onDone(UserInfo user) {
                        // an answer already there comes at once, within onCreateView, before getView() is set
                        if (isAdded() && user != null && userId.equals(shownUserId)) {
                            bindUser(user, false);
                        }
                    }
                });
    }

    private void bindUser(UserInfo user, boolean own) {
        String name = user != null && user.displayName != null ? user.displayName : getString(R.string.bc_me_anonymous);
        ((TextView) headerView.findViewById(R.id.bc_me_name)).setText(name);
        ((ImageView) headerView.findViewById(R.id.bc_me_avatar)).setImageURI(user != null ? user.avatarUrl : null);
        if (user != null && user.postCount != null) {
            tabs.setTabCount(MeTabItem.MeListMode.Post, user.postCount);
        }
        if (user != null && user.followerCount != null && user.followingCount != null) {
            tabs.setTabCount(MeTabItem.MeListMode.Follower, user.followerCount);
            tabs.setTabCount(MeTabItem.MeListMode.Following, user.followingCount);
        }
        if (!own && user != null) {
            View follow = headerView.findViewById(R.id.bc_me_follow);
            follow.setVisibility(View.VISIBLE);
            FollowButtonHelper.setupFollowButton(follow, (TextView) follow, user, null);
            // another's page has a screen of its own, titled with the user's name
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).setTopBarTitle(name);
            }
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        RefreshManager.postEvent.removeListener(postListener);
        super.onDestroy();
    }
}
