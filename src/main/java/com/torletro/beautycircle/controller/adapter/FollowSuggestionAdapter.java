/*
 * Shows recommended users to follow in a horizontal paged list, with a page size of 20 in sign-up
 * mode and 50 otherwise. The mode and user id are taken from the account at construction. An
 * account listener resets them and refreshes the list whenever the account changes, and it is
 * removed when the adapter detaches from its RecyclerView. Each row shows an avatar, a name,
 * source text, a follow button wired through FollowButtonHelper, and a close button. The close
 * button removes the user locally, asks the server to hide them, and stores any returned ids in a
 * static collection. Every instance shares that collection, which filters those users out of later
 * pages.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserRecommend;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class FollowSuggestionAdapter extends PfPagingArrayAdapter<UserRecommend, SimpleViewHolder> {

    /**
     * Static, so ids stored by one adapter's close action filter the pages of every instance; the
     * server's collection replaces it rather than being added to it.
     */
    static Collection<Long> followedIds = new ArrayList<>();

    protected Activity activity;
    protected FollowButtonHelper.FollowActionListener followHelper;

    interface FollowListener {
        void onListEmpty();
    }

    /**
     * loadRemotePage returns null while this is null.
     */
    private Long userId;
    private FollowListener followListener;
    /**
     * Chooses the recommendation type on each load; the page size is fixed from its value at
     * construction.
     */
    private boolean isSignup;

    public FollowSuggestionAdapter(Activity activity, ViewGroup dataContainer, int resId, PostListListener postListListener, FollowButtonHelper.FollowActionListener followHelper, boolean isSignup) {
        // No class name is passed, and auto load-more is switched on for every instance.
        super(activity, dataContainer, resId, isSignup ? 20 : 50, null, postListListener, true);
        this.activity = activity;
        this.followHelper = followHelper;
        // Users without an account token start with id 0, which the page loads still send.
        userId = AccountManager.getAccountToken() != null ? AccountManager.getUserId() : Long.valueOf(0L);
        this.isSignup = isSignup;
        AccountManager.addAccountListener(accountListener);
    }

    public void setListener(FollowListener listener) {
        followListener = listener;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    protected void onItemClick(UserRecommend recommend) {
        Intents.openUserProfile(activity, Defaults.orZero(recommend.user_id), MeTabItem.MeListMode.Unknown);
    }

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            // Signing out sets id 0 and switches to sign-up recommendations; signing in with id
            // 42, for example, gives isSignup false and the "search" type, and tryRefresh then
            // reloads.
            userId = userInfo != null ? userInfo.id : 0l;
            isSignup = userId == 0;
            tryRefresh();
        }
    };

    protected void bindItem(final UserRecommend recommend, int position, final ItemViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }

        final UserInfo userInfo = recommend.toUserInfo();
        if (viewHolder.avatar != null) {
            viewHolder.avatar.setImageURI(userInfo.avatarUrl);
        }

        if (viewHolder.title != null) {
            viewHolder.title.setText(userInfo.displayName);
        }

        if (viewHolder.subtitle != null) {
            String sourceText = recommend.getSourceText();
            if (sourceText != null) {
                viewHolder.subtitle.setText(sourceText);
            }
        }

        // The close button is shown only while an account token exists, read at bind time, because
        // the hide request is sent with that token.
        viewHolder.closeButton.setVisibility(AccountManager.getAccountToken() != null ? View.VISIBLE : View.GONE);
        viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hide request runs asynchronously; the row is removed below without waiting
                // for its result.
                NetworkUser.hideRecommendUser(AccountManager.getAccountToken(), recommend.user_id).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        Collection<Long> recommandIds = (Collection<Long>) result;
                        applyResult(recommandIds);
                    }

                    protected void applyResult(Collection<Long> recommandIds) {
                        if (recommandIds != null) {
                            // The whole collection is replaced by the server's result, which the
                            // filter in loadRemotePage then uses.
                            followedIds = recommandIds;
                        }
                    }
                });

                removeItem(recommend);
                // The empty-list callback fires only from a close action, once the last row is
                // removed, not after a load that returns nothing.
                if (items.isEmpty() && followListener != null) {
                    followListener.onListEmpty();
                }
            }
        });

        // The follow button is set up on each bind with its own listener, which ignores follow
        // changes.
        FollowButtonHelper.setupFollowButton(viewHolder.followButton, viewHolder.followText, userInfo, new FollowButtonHelper.FollowActionListener() {
            @Override
            public void onFollowChanged(UserInfo myInfo, boolean newFollow) {
            }

            @Override
            public void onLoginSuccess() {
                // Perform the follow request again
                viewHolder.followButton.performClick();
            }
        });
    }

    @Override
    protected NetworkCommon.PageResult<UserRecommend> loadRemotePage(int offset, int limit, boolean forceRefresh) {
        if (userId == null) {
            return null;
        }

        // Sign-up mode asks for "signup" recommendations; otherwise the type is "search".
        String type = isSignup ? "signup" : "search";

        try {
            // get() blocks until the chained task has run, so the returned page is already
            // filtered.
            return NetworkUser.listRecommendUsers(type, userId, offset, limit, false).then(new PromisedTask<NetworkUser.RecommandUserResult, Void, NetworkCommon.PageResult<UserRecommend>>() {
                @Override
                protected NetworkCommon.PageResult<UserRecommend> run(NetworkUser.RecommandUserResult result) {
                    if (result != null) {
                        NetworkCommon.PageResult<UserRecommend> pageResult = result.toPage();
                        // The copy is filtered while the loop walks the original results, and null
                        // results become an empty list; for example, results A, B, C with B's id
                        // in followedIds leave A, C.
                        ArrayList<UserRecommend> recommends = pageResult.results != null ? new ArrayList<>(pageResult.results)
                                :   new ArrayList<>();
                        // Drop users already removed from the suggestions
                        if (pageResult.results != null) {
                            for (UserRecommend recommend : pageResult.results) {
                                if (followedIds.contains(recommend.user_id)) {
                                    recommends.remove(recommend);
                                }
                            }
                        }

                        pageResult.results = recommends;

                        return pageResult;
                    }
                    else {
                        // A null result gives an empty page instead of null.
                        return new NetworkCommon.PageResult<>();
                    }
                }

                @Override
                protected void onError(int code) {
                    super.onError(code);
                }
            }).get();
        } catch (CancellationException | PromisedTask.TaskError e) {
            // A cancelled task or a task error gives a null page.
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning null, so code further up the stack
            // still sees the interrupt.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void bindItem(UserRecommend item, int position, SimpleViewHolder viewHolder) {
        // The cast throws ClassCastException for any holder that is not an ItemViewHolder, and the
        // overload above does the binding.
        bindItem(item, position, (ItemViewHolder) viewHolder);
    }

    @Override
    protected void onItemShown(UserRecommend recommend) {

    }

    static class ItemViewHolder extends SimpleViewHolder {
        ImageView avatar;
        TextView title;
        TextView subtitle;
        View followButton;
        TextView followText;
        ImageView closeButton;

        /**
         * bindItem tolerates missing avatar, title and subtitle views by checking each one for
         * null.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar_image);
            title = (TextView) itemView.findViewById(R.id.followTitle);
            subtitle = (TextView) itemView.findViewById(R.id.followSubtitle);
            followButton = itemView.findViewById(R.id.followBtn);
            followText = (TextView) itemView.findViewById(R.id.follow_text);
            closeButton = (ImageView) itemView.findViewById(R.id.closeBtn);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView parentView) {
        super.onDetachedFromRecyclerView(parentView);
        // Unregisters the account listener added in the constructor and drops the empty-list
        // listener, so later account changes no longer refresh this adapter.
        AccountManager.removeAccountListener(accountListener);
        followListener = null;
    }

    /**
     * After skipping null ids, each boxed user_id is unboxed and compared with the primitive id,
     * so equal ids match by value.
     */
    void updateFollowState(long userId, boolean isFollowed) {
        for (UserRecommend recommend : items) {
            if (recommend.user_id != null) {
                if (recommend.user_id == userId) {
                    recommend.mIsFollowed = isFollowed;
                    // The loop does not stop at the first match; every entry for this user is
                    // updated and the list is notified once per match.
                    notifyDataSetChanged();
                }
            }
        }
    }
}
