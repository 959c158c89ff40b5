/*
 * Pages lists of user profiles into a RecyclerView and binds each row according to the kind of
 * list it shows. The list type given at construction picks both the cache key and which remote
 * fetch loadRemotePage runs; each fetch chains a PromisedTask that forwards non-zero progress to
 * the activity, waits on get(), and returns null on failure. Binding has three layouts: search
 * rows, featured accounts (celebrities, weekly stars, brands, editorial), and plain user rows. The
 * static followStates map, shared by every instance, overrides each user's follow flag at bind
 * time. Search lists need setSearchKeyword before a page is requested, or no request is made.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.ProfileEvent;
import com.torletro.beautycircle.controller.clflurry.RecommendFollowerEvent;
import com.torletro.beautycircle.controller.clflurry.StarOfTheWeekLog;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.network.NotifyReferenceNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public class PfUserListAdapter extends PfPagingArrayAdapter<UserInfo, PfUserListAdapter.ItemViewHolder> {
    /**
     * Held for resources, progress updates and opening profiles; the fetch progress callbacks cast
     * it to BaseActivity.
     */
    protected Activity activity;
    /**
     * User whose followers or following are listed; it is part of the follower and circle-follower
     * cache keys.
     */
    protected long ownerId;
    /**
     * Scopes the circle-follower, event-user and notify-reference requests, and is appended to
     * their cache keys.
     */
    protected long circleId;
    /**
     * Outside listener told of follow changes for plain user rows only; featured rows handle
     * follow changes themselves, and either list may pass null.
     */
    protected FollowButtonHelper.FollowActionListener followListener;
    private NetworkUser.UserListType listType;

    // Follow states changed elsewhere, keyed by user id; applied when binding items
    public static LongSparseArray<Boolean> followStates = new LongSparseArray<>();

    /**
     * Tapping a row opens that user's profile, which openUserProfile skips while a page is still
     * loading.
     */
    @Override
    protected void onItemClick(UserInfo item) {
        openUserProfile(item);
    }

    @Override
    protected void bindItem(UserInfo item, int position, ItemViewHolder holder) {
        bindUserItem(item, position, holder);
    }

    /**
     * Long press reaches onUserChanged, which does nothing here; subclasses override it.
     */
    @Override
    protected void onItemLongClick(UserInfo item) {
        onUserChanged(item);
    }

    public PfUserListAdapter(
            final Activity activity,
            ViewGroup recyclerView,
            int itemLayoutResId,
            long ownerId,
            long circleId,
            final NetworkUser.UserListType listType,
            PostListListener postListListener,
            final FollowButtonHelper.FollowActionListener followListener
    ) {
        // Pages are requested 20 users at a time.
        super(activity, recyclerView, itemLayoutResId, 20, null, postListListener, true);
        this.activity = activity;
        this.ownerId = ownerId;
        this.circleId = circleId;
        this.followListener = followListener;

        this.listType = listType;
        // The cache key joins class name, list type and ids with "_", so lists for different
        // owners, viewers or circles are cached apart. Example: FOLLOWER with owner 42 and viewer
        // 7 gives "<class name>_FOLLOWER_42_7". A null viewer id is concatenated as "null". SEARCH
        // and any other type get no key here; search keys are set in setSearchKeyword.
        switch (listType) {
            case FOLLOWER:
            case FOLLOWING:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + this.listType + "_" + this.ownerId + "_" + AccountManager.getUserId());
                break;
            case CIRCLE_FOLLOWER:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + this.listType + "_" + this.ownerId + "_" + AccountManager.getUserId() + "_" + this.circleId);
                break;
            case EVENT_SELECTED_USER:
            case NOTIFY_REFERENCE:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + this.listType + "_" + AccountManager.getUserId() + "_" + this.circleId);
                break;
            case BRAND:
            case CELEBRITIES:
            case WEEKLY_STARS:
            case EDITORIAL:
            case FACEBOOK_FRIEND:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + this.listType + "_" + AccountManager.getUserId());
                break;
            default:
                break;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // A LinearLayoutManager built this way stacks rows vertically.
        return new LinearLayoutManager(this.context);
    }

    protected void openUserProfile(UserInfo user) {
        // A null user, a page load in progress or a missing activity all make the tap a no-op.
        if (user == null || isLoading() || activity == null)
            return;
        if (NetworkUser.UserListType.WEEKLY_STARS == listType) {
            new StarOfTheWeekLog("click_user");
        }
        // ProfileEvent.source is static, so this value sets the logged source of the next profile
        // opened for every list type.
        ProfileEvent.source = "brand_page_all";
        Intents.openUserProfile(activity, user.id, MeTabItem.MeListMode.Unknown);
    }

    /**
     * Search rows use their own layout and return early. Every other row gets avatar, crown and
     * follow button, and the follow state is taken from followStates when an entry exists. Then
     * the row is bound as either a featured account or a plain user, and weekly-star rows get rank
     * decoration last.
     */
    protected void bindUserItem(UserInfo user, int position, ItemViewHolder holder) {
        if (user == null)
            return;
        if (listType == NetworkUser.UserListType.SEARCH) {
            bindSearchItem(user, holder);
            return;
        }

        View celebrityInfo = holder.celebrityInfoView;
        View avatarFrame = holder.avatarFrame;
        ImageView avatarImage = holder.avatarImage;
        if (avatarImage != null) {
            avatarImage.setImageURI(user.avatarUrl);
        }
        ImageView avatarCrown = holder.avatarCrown;
        BcUtils.loadImage(avatarCrown, user.userType);

        View followView = holder.followView;
        TextView followTextView = holder.followTextView;
        // The key check leaves users with no recorded change at the value loaded from the server,
        // instead of overwriting it with the null that get returns for a missing key.
        if (followStates.indexOfKey(user.id) >= 0) {
            user.isFollowed = followStates.get(user.id);
        }

        // Featured-account lists handle follow changes locally and show title, description and
        // follower count; every other type uses the else branch.
        if (listType == NetworkUser.UserListType.CELEBRITIES || listType == NetworkUser.UserListType.WEEKLY_STARS
                || listType == NetworkUser.UserListType.BRAND || listType == NetworkUser.UserListType.EDITORIAL ) {
            FollowButtonHelper.setupFollowButton(followView, followTextView, user, new FollowButtonHelper.FollowActionListener() {
                @Override
                public void onFollowChanged(UserInfo item, boolean isFollowed) {
                    // Rebinds every row so the button text matches the new state; the outside
                    // followListener is not told.
                    notifyDataSetChanged();
                    if (NetworkUser.UserListType.WEEKLY_STARS == listType) {
                        new StarOfTheWeekLog("click_follow");
                    }
                }
                @Override
                public void onLoginSuccess() {
                    // Clicking the button again after login retries the follow that needed the
                    // login.
                    followView.performClick();
                }
            });

            TextView titleView = holder.titleView;
            if (titleView != null) {
                titleView.setText(user.displayName);
            }
            TextView descriptionView = holder.descriptionView;
            if (descriptionView != null) {
                descriptionView.setText(user.description);
            }
            TextView followCountView = holder.followCountView;
            // followerCount is boxed and may be null; Locale.US grouping turns 12345 into "12,345"
            // on any device language.
            if (followCountView != null && user.followerCount != null) {
                followCountView.setText(String.format(Locale.US, "%,d", user.followerCount));
            }
        } else {
            // Plain rows forward follow changes to the outside listener and log recommend-follower
            // events for two list types.
            FollowButtonHelper.setupFollowButton(followView, followTextView, user, new FollowButtonHelper.FollowActionListener() {
                @Override
                public void onFollowChanged(UserInfo item, boolean isFollowed) {
                    if (followListener != null)
                        followListener.onFollowChanged(item, isFollowed);

                    // position is zero-based and is captured at bind time, so the logged rank is
                    // one-based: the first row logs "1".
                    Integer count = position + 1;
                    if (NetworkUser.UserListType.NOTIFY_REFERENCE == listType) {
                        new RecommendFollowerEvent("follow", "notification_you", count.toString(), null);
                    }
                    if (listType == NetworkUser.UserListType.FACEBOOK_FRIEND) {
                        new RecommendFollowerEvent("follow", "invite_friends", count.toString(), null);
                    }
                }

                @Override
                public void onLoginSuccess() {
                    if (followListener != null)
                        followListener.onLoginSuccess();
                }
            });

            TextView displayNameView = holder.displayNameView;
            if (displayNameView != null) {
                // A null name is set to "" so a recycled row does not keep the previous user's
                // name.
                if (user.displayName != null)
                    displayNameView.setText(user.displayName);
                else
                    displayNameView.setText("");
            }
            View userItemView = holder.userItemView;
            if (userItemView != null) {
                // The visible flag is set through setUserVisible; GONE removes the row's space
                // rather than leaving a blank.
                if (user.visible)
                    userItemView.setVisibility(View.VISIBLE);
                else
                    userItemView.setVisibility(View.GONE);
            }
        }
        // Only weekly-star rows reach this block. The top three positions (0 to 2) get the
        // highlight background, the avatar frame and a rank-specific crown that replaces the one
        // set from userType; later rows hide both frame and crown. Each branch sets visibility
        // explicitly because recycled rows may carry the previous row's state. avatarFrame and
        // avatarCrown are used without null checks, so weekly-star layouts must contain them.
        if (listType == NetworkUser.UserListType.WEEKLY_STARS && celebrityInfo != null) {
            int bgColor;
            if (position < 3) {
                bgColor = ContextCompat.getColor(context, R.color.bc_weekly_stars_top3_bg);
                avatarFrame.setVisibility(View.VISIBLE);
            } else {
                bgColor = ContextCompat.getColor(context, R.color.bc_color_white);
                avatarFrame.setVisibility(View.GONE);
            }

            if (position == 0) {
                avatarCrown.setVisibility(View.VISIBLE);
                avatarCrown.setImageResource(R.drawable.bc_user_ico_weekly_no1);
            } else if (position == 1) {
                avatarCrown.setVisibility(View.VISIBLE);
                avatarCrown.setImageResource(R.drawable.bc_user_ico_weekly_no2);
            } else if (position == 2) {
                avatarCrown.setVisibility(View.VISIBLE);
                avatarCrown.setImageResource(R.drawable.bc_user_ico_weekly_no3);
            } else {
                avatarCrown.setVisibility(View.GONE);
            }
            celebrityInfo.setBackgroundColor(bgColor);
        }
    }

    /**
     * Uses the holder's views without null checks, so the search item layout must contain
     * display_name, avatar_image, avatar_crown and display_description. The description joins
     * unique id, follower text and post text with the separator string, placing a separator only
     * between non-empty parts.
     */
    private void bindSearchItem(UserInfo item, ItemViewHolder holder) {
        holder.displayNameView.setText(item.displayName);
        holder.avatarImage.setImageURI(item.avatarUrl);
        BcUtils.loadImage(holder.avatarCrown, item.userType);

        final String descriptionSeparator = activity.getResources().getString(R.string.bc_search_suggestion_desciption_separator);
        String uniqueId = item.uniqueId;
        String followerCountText = "";
        String postCountText = "";
        if (item.followerCount != null) {
            // The count picks the plural form and is also the format argument, so one follower and
            // many followers read correctly.
            followerCountText = activity.getResources().getQuantityString(R.plurals.bc_search_suggestion_desciption_user_follower_count, item.followerCount.intValue(), item.followerCount);
        }
        if (item.postCount != null) {
            postCountText = activity.getResources().getQuantityString(R.plurals.bc_search_suggestion_desciption_post_count, item.postCount.intValue(), item.postCount);
        }
        StringBuilder sb;
        // With no unique id the description starts at the follower text. Example: id "anna", 1200
        // followers and 3 posts gives anna, separator, follower text, separator, post text. With
        // no id and a null follower count, the builder is empty at the next check, so only the
        // post text is shown, with no leading separator.
        if (TextUtils.isEmpty(uniqueId)) {
            sb = new StringBuilder(followerCountText);
        } else {
            sb = new StringBuilder(Defaults.orEmpty(uniqueId));
            if (!followerCountText.isEmpty()) {
                sb.append(descriptionSeparator);
                sb.append(followerCountText);
            }
        }

        if (sb.length() > 0 && !postCountText.isEmpty()) {
            sb.append(descriptionSeparator);
        }
        sb.append(postCountText);
        holder.displayDescriptionView.setText(sb);
    }

    /**
     * Dispatches on list type to the matching fetch. A null type, an unhandled type or a failed
     * fetch all return null.
     */
    @Override
    protected NetworkCommon.PageResult<UserInfo> loadRemotePage(int pageIndex, int pageSize, boolean forceRefresh) {
        if (listType == null) {
            return null;
        }
        NetworkCommon.PageResult<UserInfo> result = null;
        switch (listType) {
            case FOLLOWER:
                result = fetchFollowers(pageIndex, pageSize);
                break;
            case FOLLOWING:
                result = fetchFollowing(pageIndex, pageSize);
                break;
            case CIRCLE_FOLLOWER:
                result = fetchCircleFollowers(pageIndex, pageSize);
                break;
            case SEARCH:
                result = fetchSearchResults(pageIndex, pageSize);
                break;
            case EVENT_SELECTED_USER:
                // Only event users in the "Selected" or "Redeemed" states are requested.
                result = fetchSelectedUsers(pageIndex, pageSize, new String[]{"Selected", "Redeemed"});
                break;
            case NOTIFY_REFERENCE:
                result = fetchNotifyReferences(pageIndex, pageSize);
                break;
            case BRAND:
            case CELEBRITIES:
            case WEEKLY_STARS:
            case EDITORIAL:
                result = fetchUsersByType(pageIndex, pageSize, listType);
                break;
            case FACEBOOK_FRIEND:
                result = fetchFacebookFriends("Facebook", pageIndex, pageSize);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Scans the loaded items in order and returns the first with the given id. Null entries are
     * skipped; null is returned when nothing is loaded or no id matches.
     */
    public UserInfo findUserById(long userId) {
        ArrayList<UserInfo> items = getItems();
        if (items == null)
            return null;
        for (UserInfo user : items) {
            if (user != null && user.id == userId)
                return user;
        }
        return null;
    }

    /**
     * Returns false and leaves the list untouched when the user is not loaded. Otherwise the whole
     * list is rebound, but only plain user rows read the visible flag.
     */
    public boolean setUserVisible(long userId, boolean visible) {
        UserInfo user = findUserById(userId);
        if (user != null) {
            user.visible = visible;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }


    protected void onUserChanged(UserInfo user) {}

    /**
     * Requests a page of ownerId's followers as seen by the signed-in user and waits on get() for
     * the chained task. Cancellation, interruption and task errors are printed, and the method
     * returns null.
     */
    private NetworkCommon.PageResult<UserInfo> fetchFollowers(int pageIndex, int pageSize) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NetworkUser.listFollowers(ownerId, AccountManager.getUserId(), pageIndex, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                        @Override
                        protected void onProgress(int percent) {
                            super.onProgress(percent);

                            // Zero percentages are not forwarded, and the activity is cast to
                            // BaseActivity to receive the rest.
                            if (activity != null && percent != 0) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }

                        @Override
                        protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                            return result;
                        }
                    })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The following request returns a wrapper, so its users page is copied into a plain PageResult
     * with the same total size and results. A null response or a null users field makes the page
     * null.
     */
    private NetworkCommon.PageResult<UserInfo> fetchFollowing(int pageIndex, int pageSize) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NetworkUser.listFollowing(ownerId, AccountManager.getUserId(), "User", pageIndex, pageSize)
                    .then(new PromisedTask<NetworkUser.ListFollowingResult, Void, NetworkCommon.PageResult<UserInfo>>() {
                        @Override
                        protected NetworkCommon.PageResult<UserInfo> run(NetworkUser.ListFollowingResult result) {
                            if (result != null && result.users != null) {
                                NetworkCommon.PageResult<UserInfo> pageResult = new NetworkCommon.PageResult<UserInfo>();
                                pageResult.totalSize = result.users.totalSize;
                                pageResult.results = result.users.results;
                                return pageResult;
                            }
                            return null;
                        }

                        @Override
                        protected void onProgress(int percent) {
                            super.onProgress(percent);

                            if (activity != null && percent != 0) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }
                    })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as fetchFollowers but scoped to circleId, and it casts the activity without a null
     * check before forwarding progress.
     */
    private NetworkCommon.PageResult<UserInfo> fetchCircleFollowers(int pageIndex, int pageSize) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NetworkCircle.listCircleFollowers(circleId, ownerId, AccountManager.getUserId(), pageIndex, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                        @Override
                        protected void onProgress(int percent) {
                            super.onProgress(percent);

                            if (percent != 0) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }

                        @Override
                        protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                            return result;
                        }
                    })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Without a keyword no request is made and the page is null; the trailing false is passed to
     * searchUsers unchanged.
     */
    private NetworkCommon.PageResult<UserInfo> fetchSearchResults(int pageIndex, int pageSize) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            if (searchKeyword != null) {
                result = NetworkSearch.searchUsers(searchKeyword, AccountManager.getUserId(), pageIndex, pageSize, false)
                        .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                            @Override
                            protected void onProgress(int percent) {
                                super.onProgress(percent);

                                if (percent != 0) {
                                    ((BaseActivity) activity).updateProgress(percent);
                                }
                            }

                            @Override
                            protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                                return result;
                            }
                        }).get();
            }
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set only through setSearchKeyword; fetchSearchResults reads it for each page.
     */
    private String searchKeyword;

    /**
     * For search lists the cache key becomes "<class name>_SEARCH_" plus the keyword, so each
     * keyword is cached separately. The key does not include the viewer id. Other list types keep
     * the key set in the constructor.
     */
    public void setSearchKeyword(String keyword) {
        searchKeyword = keyword;

        if (listType == NetworkUser.UserListType.SEARCH)
            setCacheKey(PfUserListAdapter.class.getName() + "_" + listType + "_" + searchKeyword);
    }

    /**
     * Requests the users of circleId filtered to the given states, passing the signed-in user id.
     */
    private NetworkCommon.PageResult<UserInfo> fetchSelectedUsers(int pageIndex, int pageSize, String[] stateFilter) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NetworkEvent.listEventUsers(circleId, AccountManager.getUserId(), stateFilter, pageIndex, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                        @Override
                        protected void onProgress(int percent) {
                            super.onProgress(percent);

                            if (percent != 0) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }

                        @Override
                        protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                            return result;
                        }
                    })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the featured list type to a server user-type name: CELEBRITIES to "Expert", BRAND to
     * "Brand", EDITORIAL to "Publisher". WEEKLY_STARS uses its own request. Any other type returns
     * null before a request is made. The parameter shadows the listType field.
     */
    private NetworkCommon.PageResult<UserInfo> fetchUsersByType(int pageIndex, int pageSize, NetworkUser.UserListType listType) {
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            PromisedTask<?, ?, NetworkCommon.PageResult<UserInfo>> promisedTask = null;
            ArrayList<String> typeList = new ArrayList<>();

            if (listType == NetworkUser.UserListType.CELEBRITIES) {
                typeList.add("Expert");
                promisedTask = NetworkUser.listUsersByType(AccountManager.getUserId(), pageIndex, pageSize, typeList);
            } else if (listType == NetworkUser.UserListType.WEEKLY_STARS) {
                promisedTask = NetworkUser.listWeeklyStars(AccountManager.getUserId(), pageIndex, pageSize);
            } else if (listType == NetworkUser.UserListType.BRAND) {
                typeList.add("Brand");
                promisedTask = NetworkUser.listUsersByType(AccountManager.getUserId(), pageIndex, pageSize, typeList);
            } else if (listType == NetworkUser.UserListType.EDITORIAL) {
                typeList.add("Publisher");
                promisedTask = NetworkUser.listUsersByType(AccountManager.getUserId(), pageIndex, pageSize, typeList);
            } else {
                return null;
            }

            // The page passes through the base class's createTask for this activity before get()
            // waits for it.
            result = promisedTask.then(this.createTask(activity)).get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    private NetworkCommon.PageResult<UserInfo> fetchNotifyReferences(int pageIndex, int pageSize) {
        // Without a signed-in user there is no request and the page is null.
        Long myId = AccountManager.getUserId();
        if (myId == null) {
            return null;
        }
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NotifyReferenceNetwork.listReferenceUsers(circleId, myId, pageIndex, pageSize)
                            .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                                @Override
                                protected void onProgress(int percent) {
                                    super.onProgress(percent);

                                    if (percent != 0) {
                                        ((BaseActivity) activity).updateProgress(percent);
                                    }
                                }

                                @Override
                                protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                                    return result;
                                }
                            })
                            .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    private NetworkCommon.PageResult<UserInfo> fetchFacebookFriends(String type, int pageIndex, int pageSize) {
        // No request is sent when no user is signed in. Failures are logged through Log.e, not
        // printed, and still return null.
        Long myId = AccountManager.getUserId();
        if (myId == null) {
            return null;
        }
        NetworkCommon.PageResult<UserInfo> result = null;
        try {
            result = NetworkUser.listSocialFriends(myId, type, pageIndex, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<UserInfo>, Void, NetworkCommon.PageResult<UserInfo>>() {
                        @Override
                        protected void onProgress(int percent) {
                            super.onProgress(percent);

                            if (percent != 0) {
                                ((BaseActivity) activity).updateProgress(percent);
                            }
                        }

                        @Override
                        protected NetworkCommon.PageResult<UserInfo> run(NetworkCommon.PageResult<UserInfo> result) {
                            return result;
                        }
                    })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            Log.e(e);
        }
        return result;
    }

    /**
     * Looks up every view any item layout might use; findViewById returns null for ids a layout
     * lacks, which the binders null-check in most places.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        TextView displayNameView;
        ImageView avatarImage;
        ImageView avatarCrown;
        TextView displayDescriptionView;

        View celebrityInfoView;
        View avatarFrame;
        View followView;
        TextView followTextView;
        TextView titleView;
        TextView descriptionView;
        TextView followCountView;
        View userItemView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            displayNameView = (TextView) itemView.findViewById(R.id.display_name);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            avatarCrown = (ImageView) itemView.findViewById(R.id.avatar_crown);
            displayDescriptionView = (TextView) itemView.findViewById(R.id.display_description);
            celebrityInfoView = itemView.findViewById(R.id.celebrity_info);
            avatarFrame = itemView.findViewById(R.id.avatar_frame);
            followView = itemView.findViewById(R.id.follow);
            followTextView = (TextView) itemView.findViewById(R.id.follow_text);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            followCountView = (TextView) itemView.findViewById(R.id.follow_count);
            userItemView = itemView.findViewById(R.id.userItem);
        }
    }


}
