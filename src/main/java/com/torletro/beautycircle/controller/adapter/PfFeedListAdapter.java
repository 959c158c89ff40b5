/*
 * Feeds a RecyclerView with pages of posts from followed users and splices a follow-suggestion
 * card into the list. After each data change, placeholder posts with ids of -100 and below are
 * inserted at fixed rows. getItemViewType maps those rows to view type 100, and onCreateViewHolder
 * turns that type into one cached card that holds a nested FollowSuggestionAdapter. An account
 * listener is registered in the constructor and removed on detach; it keeps a user snapshot and
 * marks the card stale, so the next type-100 request rebuilds it. Page loads block on network
 * tasks, first re-fetching the signed-in user and then fetching the next page by cursor.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A list of posts by users the current user is following.
 */
public class PfFeedListAdapter extends PfBasePostListAdapter {
    /**
     * Single holder handed back for every type-100 row until followCardStale is set, so scrolling
     * reuses one card view.
     */
    private FollowListViewHolder followViewHolder;
    /**
     * Created together with followViewHolder and null until the first type-100 view is made, which
     * is why updateFollowState and refreshSuggestions check it first.
     */
    private FollowSuggestionAdapter followSuggestionAdapter;

    /**
     * Both callbacks replace the cached user and mark the card stale, so after an account switch
     * the card is rebuilt with the right signup flag.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(@Nullable UserInfo userInfo) {
            onUserUpdated(userInfo);
        }

        @Override
        public void onUserUpdated(@Nullable UserInfo userInfo) {
            PfFeedListAdapter.this.userInfo = userInfo;
            followCardStale = true;
        }
    };
    /**
     * Arms insertFollowSuggestion, which does nothing while this is false and clears it once the
     * user is found to follow someone.
     */
    public void setNeedFollowRefresh(final boolean needFollowRefresh) {
        this.needFollowRefresh = needFollowRefresh;
    }
    private boolean needFollowRefresh;

    /**
     * Passed to the nested FollowSuggestionAdapter; only onStateChanged acts and the other
     * callbacks are empty.
     */
    private final PostListListener suggestionListener = new PostListListener() {
        @Override
        public void onLoadingChanged(boolean onLoading) {}
        @Override
        public void onEmpty() {}
        @Override
        public void onRefreshRequested() {}
        @Override
        public void onStateChanged(boolean requested, boolean onLoading) {
            if (followViewHolder != null) {
                // A requested state hides the whole card panel and any other state shows it again.
                followViewHolder.mPanel.setVisibility(requested ? View.GONE : View.VISIBLE);


                // Remove the fake suggestion posts once the suggestion card is hidden.
                if (requested) {
                    // Placeholders are gathered first and handled in a second loop, so
                    // isFollowingVisit is never called while items is being iterated.
                    Collection<Post> visitedPosts = new ArrayList<>();
                    for (Post post : items) {
                        if (Defaults.orZero(post.postId) <= -100L) {
                            visitedPosts.add(post);
                        }
                    }
                    for (Post post : visitedPosts) {
                        isFollowingVisit(post);
                    }
                }
            }
        }
        @Override
        public void onPostSelected(Post post) {}
        @Override
        public void onError(int code) {}
        @Override
        public void onViewAttached(View rootView) {}
    };
    /**
     * Snapshot of the signed-in user taken at construction and replaced by accountListener;
     * onCreateViewHolder treats null or id 0 as a signup user.
     */
    private UserInfo userInfo;

    // Follow Card related variable
    private boolean followCardStale = true;
    /**
     * Hides the card panel once the suggestion list runs empty; only visibility changes, so the
     * placeholder row stays in items.
     */
    private final FollowSuggestionAdapter.FollowListener followListener = new FollowSuggestionAdapter.FollowListener() {
        @Override
        public void onListEmpty() {
            if (followViewHolder != null) {
                followViewHolder.mPanel.setVisibility(View.GONE);
            }
        }
    };

    // Refresh Follow Card related variable
    public boolean skeletonPending = false;

    /**
     * The identifier passed to the base class joins the class name with the current user id, so it
     * differs per account; with no signed-in user the suffix is the text null. pageSize is set to
     * 1 after the base constructor has run.
     */
    public PfFeedListAdapter(@NonNull Activity activity, @NonNull ViewGroup rootView, int postLayoutId,
                             @Nullable PostListListener listener, boolean isPostEditable) throws NullPointerException {
        super(activity, rootView, postLayoutId, PfFeedListAdapter.class.getName() + "_" + AccountManager.getUserId(), listener,
                isPostEditable);
        category = "following";
        keyword = "Following";
        pageSize = 1;
        userInfo = AccountManager.getUserInfo();
        AccountManager.addAccountListener(accountListener);
    }

    /**
     * Builds an HTML sentence that links the first issuer's profile and, when there are more
     * issuers, links a count of the others to the engagement list, then shows or hides the text
     * and divider together. Example: type Like with count 3 and three issuers gives otherUserCount
     * 2, a bold profile link for the first name, a bold link reading 2, and the plural Like
     * pattern chosen for quantity 2.
     */
    private void bindEngagementText(@NonNull PostContentTextView view, @NonNull View divider, Post.React react){
        if (view != null){
            // A missing or zero count has nothing to report, so both views are hidden before any
            // strings are loaded.
            if (react.info == null || react.info.count == null || react.info.count == 0){
                view.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                return;
            }
            String htmlText = "";

            String host_scheme = activity.getString(R.string.bc_scheme_ybc);
            String host_path_profile = activity.getString(R.string.bc_host_profile);
            String host_path_engagementList = activity.getString(R.string.bc_host_engagement_list);
            String titleWithCount = "";
            if ("Like".equals(react.type)){
                titleWithCount = activity.getResources().getString(R.string.bc_countpattern_like_count_title);
            } else if ("Comment".equals(react.type)){
                titleWithCount = activity.getResources().getString(R.string.bc_countpattern_comment_count_title);
            } else if ("CirIn".equals(react.type)){
                titleWithCount = activity.getResources().getString(R.string.bc_countpattern_circle_count_title);
            }
            // With no issuers the profile link falls back to id 0, but name1 then stays null, so
            // that link is never placed in the text.
            long id = 0;
            if (!CollectionUtils.isEmpty(react.info.issuers)) {
                id = Defaults.orZero(react.info.issuers.get(0).id);
            }
            String hrefProfile = String.format(Locale.US, "%s://%s/%s?%s=%s", host_scheme, host_path_profile, id, // default: id = 0L
                    "Following", Boolean.TRUE);
            String hrefEngagementList = String.format(Locale.US, "%s://%s/%s?%s=%s", host_scheme, host_path_engagementList, react.info.actKey,
                    "Title", titleWithCount);
            // The other-user count comes from the issuer list size minus the named user, not from
            // react.info.count.
            int otherUserCount = CollectionUtils.isEmpty(react.info.issuers) ? 0 : react.info.issuers.size() - 1;
            String name1 = null;
            if (!CollectionUtils.isEmpty(react.info.issuers) && !TextUtils.isEmpty(react.info.issuers.get(0).name)) {
                // The name is HTML-escaped because the result is rendered as HTML.
                name1 = "<a href=\"" + hrefProfile + "\"><b>" + TextUtils.htmlEncode(react.info.issuers.get(0).name) + "</b></a>";
            }
            String name2AndOtherUserCount = null;
            if (otherUserCount > 0) {
                name2AndOtherUserCount = "<a href=\"" + hrefEngagementList + "\"><b>" + otherUserCount + "</b></a>";
            }

            // SkuReview has a pattern only in this single-reaction branch, so a SkuReview with a
            // count above 1 gets an empty pattern below and ends up hidden.
            if (react.info.count == 1 && !TextUtils.isEmpty(name1)) {
                String pattern = "";
                if ("Like".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_like_count_following_one);
                } else if ("Comment".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_comment_count_following_one);
                } else if ("CirIn".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_circle_count_following_one);
                } else if ("SkuReview".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_circle_count_sku_review_one);
                }
                htmlText = String.format(Locale.US, pattern, name1);
            } else if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2AndOtherUserCount)) {
                String pattern = "";
                if ("Like".equals(react.type)) {
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_like_count_following, otherUserCount);
                } else if ("Comment".equals(react.type)){
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_comment_count_following, otherUserCount);
                } else if ("CirIn".equals(react.type)){
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_circle_count_following, otherUserCount);
                }
                htmlText = String.format(Locale.US, pattern, name1, name2AndOtherUserCount);
            }

            // An empty result, for example from an unknown type or an unnamed first issuer, hides
            // the text and divider instead of showing a blank line.
            if (!TextUtils.isEmpty(htmlText)){
                view.setTextViewHTML(htmlText);
                view.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void bindItem(@NonNull Post post, int position, @NonNull final PfBasePostListAdapter.PostListViewHolder holder) {
        super.bindItem(post, position, holder);

        // The reaction fields are checked first so that recycled rows without a reaction get their
        // engagement text and divider hidden.
        if (post.react != null && post.react.info != null && post.react.info.count != null && post.react.info.count > 0 && post.react.type != null) {
            bindEngagementText(holder.post_engagement_text, holder.post_engagement_divider, post.react);
        } else {
            holder.post_engagement_text.setVisibility(View.GONE);
            holder.post_engagement_divider.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only for a signed-in user while needFollowRefresh is set. The user counts as following
     * someone if the stored following count is positive or any entry in followStates is true. In
     * that case the flag is cleared, and if the first row is a placeholder it is passed to
     * isFollowingVisit. Placeholders further down are left alone.
     */
    public void insertFollowSuggestion() {
        if (AccountManager.getAccountToken() != null && needFollowRefresh) {
            UserInfo userInfo = AccountManager.getUserInfo();
            if (userInfo != null) {
                boolean hasFollowing = false;
                if (Defaults.orZero(userInfo.followingCount) > 0) {
                    hasFollowing = true;
                } else if (!CollectionUtils.isEmpty(followStates)) {
                    for (Boolean state : followStates.values()) {
                        if (Defaults.orFalse(state)) {
                            hasFollowing = true;
                            break;
                        }
                    }
                }
                if (hasFollowing) {
                    needFollowRefresh = false;
                    if (!CollectionUtils.isEmpty(items)) {
                        Post post = items.get(0);
                        if (Defaults.orZero(post.postId) <= -100L) {
                            isFollowingVisit(post);
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread, because both network calls wait with get(). start and count only
     * feed sourceId, while the page itself is chosen by nextCursor. Returns null when a task
     * errors, is cancelled or the thread is interrupted.
     */
    @Nullable
    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int count, boolean refreshed) {
        Long userId = AccountManager.getUserId();
        // Example: start 20 and count 1 give sourceId 21.
        sourceId = start + count;
        try {
            if (userId != null) { // Refresh self userInfo
                // Re-fetches the user with the stored token and hands the result to AccountManager
                // before the page request, so later reads of AccountManager.getUserInfo can see a
                // fresh following count.
                UserInfo user = NetworkUser.queryUserInfo(userId, userId, AccountManager.getAccountToken()).get();
                AccountManager.updateAccountInfo(AccountManager.getAccountToken(), user, true);
            }

            return Post.fetchPostPage(userId, nextCursor, count)
                    .then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.GroupPage<Post>>() {
                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                            // Progress is relayed to the screen only when the adapter's activity
                            // is a BaseActivity.
                            if (activity != null && activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProgress(progress);
                            }
                        }

                        @Override
                        protected NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> value) {
                            // Passes the page through unchanged; this chained task only relays
                            // progress.
                            return value;
                        }
                    }).get();
        } catch (InterruptedException | PromisedTask.TaskError | CancellationException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    public boolean isExpired() {
        // 600000 ms is ten minutes since lastRefreshTime; past that, needsRefresh is set and the
        // base check is skipped.
        boolean isTenMinuteExpired = (System.currentTimeMillis() - lastRefreshTime > 600000L);
        if (isTenMinuteExpired) {
            needsRefresh = true;
            return true;
        }
        return super.isExpired();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 100: // FollowSuggestionAdapter initialization
                // The cached card is reused unless an account change marked it stale, so the
                // nested adapter is not re-created and its refresh is not re-run on every bind.
                if (followViewHolder != null && !followCardStale) {
                    return followViewHolder;
                }
                followCardStale = false;
                View view = LayoutInflater.from(context).inflate(R.layout.follow_suggestion, parent, false);
                RecyclerView cr = (RecyclerView) view.findViewById(R.id.follow_cards);
                // No user snapshot, or an id of 0, makes the nested adapter run in signup mode.
                boolean isSignup = userInfo == null || 0 == userInfo.id;
                followSuggestionAdapter = new FollowSuggestionAdapter(activity, cr, R.layout.bc_view_promote_follow_card,
                        suggestionListener, null, isSignup);
                // The nested list starts loading at once, and followListener is attached
                // afterwards.
                followSuggestionAdapter.refresh();
                followSuggestionAdapter.setListener(followListener);
                followViewHolder = new FollowListViewHolder(view);
                return followViewHolder;
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions with no matching post, including any position in an empty list, fall back to
        // the base type instead of indexing out of range.
        if (items.size() < 1) {
            return super.getItemViewType(position);
        }
        if ((items.size() - 1) < position) {
            return super.getItemViewType(position);
        }
        Post post = items.get(position);
        long postId = Defaults.orZero(post.postId);

        // 1. If post.postId is fake (Fake Feed Post)
        if (postId <= -100L) {
            // Any id at or below -100 marks a placeholder inserted by onDataChanged.
            return 100;
        }

        // 2. If post is real
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The card's header depends on its row: at row 0 it shows the title and top padding, and
        // further down it shows the subtitle and bottom padding.
        if (holder instanceof FollowListViewHolder) {
            boolean isFirst = (position == 0);
            FollowListViewHolder fl = ((FollowListViewHolder) holder);
            fl.mSubTitle.setVisibility(isFirst ? View.GONE : View.VISIBLE);
            fl.mTitle.setVisibility(isFirst ? View.VISIBLE : View.GONE);
            fl.mBottomPadding.setVisibility(isFirst ? View.GONE : View.VISIBLE);
            fl.mTopPadding.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Balances the registration made in the constructor, so account changes stop reaching this
        // adapter once it is detached.
        AccountManager.removeAccountListener(accountListener);
    }

    /**
     * True when signed out or when the stored following count is exactly 0; a null count gives
     * false.
     */
    private boolean shouldShowFollowSuggestions() {
        UserInfo userInfo = AccountManager.getUserInfo();
        return AccountManager.getAccountToken() == null ||
                (userInfo != null && userInfo.followingCount != null && userInfo.followingCount == 0);
    }

    /**
     * Forwards to the nested adapter and is ignored until the card has been created once.
     */
    public void updateFollowState(long userId, boolean following) {
        if (null != followSuggestionAdapter) {
            followSuggestionAdapter.updateFollowState(userId, following);
        }
    }

    /**
     * Users who are signed out or follow no one get two cards, at rows 0 and 6; everyone else gets
     * one card at row 5.
     */
    private int[] getSuggestionPositions() {
        if (shouldShowFollowSuggestions()) {
            return new int[]{0, 6};
        } else {
            return new int[]{5};
        }
    }

    /**
     * Placeholder carrying only a marker title and a negative id; getItemViewType keys on the id
     * alone.
     */
    private Post createFakePost(Long fakePostId) {
        Post post = new Post();
        post.title = "FakePostForRecommendation";
        post.postId = fakePostId;
        return post;
    }

    /**
     * Cards are added only when more than 6 items are present. Positions are handled in order and
     * each insert shifts later rows. Example: signed out with 10 real posts, placeholder -100 goes
     * to row 0; the post now at row 6, formerly row 5, is real, so -101 is inserted at row 6. A
     * row that already holds a placeholder is skipped, so repeated calls do not stack cards.
     */
    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        // add FollowSuggestion
        if (items.size() > 6) {
            int[] position = getSuggestionPositions();
            long fakeId = -100L;
            for (int pos : position) {
                Post postAtPos = getItemAt(pos);
                if (postAtPos != null && Defaults.orZero(postAtPos.postId) > -100L) {
                    Post fakePost = createFakePost(fakeId);
                    this.insertItem(fakePost, pos);
                    fakeId -= 1;
                }
            }
        }
        // A pending request reloads the nested suggestions once, on the next data change, then
        // clears itself.
        if (skeletonPending) {
            refreshSuggestions();
            skeletonPending = false;
        }
    }

    private void refreshSuggestions() {
        if (followSuggestionAdapter != null) {
            followSuggestionAdapter.refresh();
        }
    }

    /**
     * Views from the follow_suggestion layout; mPanel is the part hidden when suggestions are
     * dismissed or run out.
     */
    public static class FollowListViewHolder extends SimpleViewHolder {
        public TextView mTitle;
        public TextView mSubTitle;
        public View mBottomPadding;
        public View mTopPadding;
        public View mPanel;

        public FollowListViewHolder(@NonNull View itemView) {
            super(itemView);
            mPanel = itemView.findViewById(R.id.follow_list_panel);
            mTitle = (TextView) itemView.findViewById(R.id.follow_suggest_title);
            mSubTitle = (TextView) itemView.findViewById(R.id.follow_suggest_subtitle);
            mBottomPadding = itemView.findViewById(R.id.follow_bottom_padding);
            mTopPadding = itemView.findViewById(R.id.follow_top_padding);
        }
    }
}
