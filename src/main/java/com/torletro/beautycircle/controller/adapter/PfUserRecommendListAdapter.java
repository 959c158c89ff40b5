/*
 * Shows a paged vertical list of recommended users, each row with avatar, display name, unique id,
 * follower count, source label, follow button and a horizontal strip of that user's posts. Pages
 * come from loadRemotePage, which asks the server for recommendations for the signed-in user in
 * "signup" or "search" mode and drops users whose ids are in FollowSuggestionAdapter.followedIds;
 * bindItem then fills each row through bindUserView. The signUpMode flag, fixed at construction,
 * sets the page size, the request mode and the analytics label, and it turns off profile opening.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.RecommendFollowerEvent;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserRecommend;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.StringUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import w.AdapterView;
import w.HorizontalGridView;

@SuppressLint("ViewConstructor")
public class PfUserRecommendListAdapter extends PfPagingArrayAdapter<UserRecommend, PfUserRecommendListAdapter.ItemViewHolder> {
    protected com.torletro.beautycircle.utility.FollowButtonHelper.FollowActionListener followListener;
    protected Activity activity;
    /**
     * Read once from AccountManager in the constructor; when it is null, loadRemotePage returns
     * null without a request and the cache key holds the text "null".
     */
    protected Long userId;
    protected boolean signUpMode = false;

    /**
     * Any of these views may be missing from the row layout, in which case findViewById leaves the
     * field null, so bindUserView checks each field before use.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        ImageView avatarImage;
        View followButton;
        TextView followText;
        TextView titleText;
        TextView subtitleText;
        TextView followCount;
        //bcr_source
        TextView sourceText;
        HorizontalGridView postsGrid;

        public ItemViewHolder(View view) {
            super(view);
            avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
            followButton = view.findViewById(R.id.follow);
            followText = (TextView) view.findViewById(R.id.follow_text);
            titleText = (TextView) view.findViewById(R.id.title);
            subtitleText = (TextView) view.findViewById(R.id.subtitle);
            followCount = (TextView) view.findViewById(R.id.follow_count);
            sourceText = (TextView) view.findViewById(R.id.bcr_source);
            postsGrid = (HorizontalGridView) view.findViewById(R.id.bcr_posts);
        }
    }

    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }

    /**
     * Told the item total after every data change; null means nobody is told.
     */
    private OnCountChangedListener countListener;

    public void setCountListener(OnCountChangedListener listener) {
        countListener = listener;
    }

    public PfUserRecommendListAdapter(Activity activity, ViewGroup container, int resId, PostListListener postListener, com.torletro.beautycircle.utility.FollowButtonHelper.FollowActionListener listener, boolean signUpMode) {
        // Sign-up mode loads 20 users per page, other modes load 50.
        super(activity, container, resId, signUpMode ? 20 : 50, null, postListener, true);
        this.activity = activity;
        followListener = listener;
        userId = AccountManager.getUserId();
        this.signUpMode = signUpMode;
        // Ties cached pages to the account, for example the class name followed by "_42_" for user
        // 42, so a different signed-in user does not see another user's cached list.
        setCacheKey(PfUserRecommendListAdapter.class.getName() + "_" + userId + "_");
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void onItemClick(final UserRecommend userRecommend) {
        openUserProfile(userRecommend);
    }

    protected void openUserProfile(final UserRecommend userRecommend) {
        // A tap does nothing while a page is loading, in sign-up mode, or when the activity or
        // item is missing.
        if (userRecommend != null && !isLoading() && activity != null && !signUpMode) {
            Intents.openUserProfile(activity, Defaults.orZero(userRecommend.user_id), MeTabItem.MeListMode.Unknown);
        }
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        if (countListener != null) {
            // Runs after the base update so the count reflects the new items list.
            countListener.onCountChanged(items.size());
        }
    }

    @Override
    protected void bindItem(final UserRecommend data, final int position, final ItemViewHolder holder) {
        bindUserView(data, position, holder);
    }

    @Override
    protected void onItemShown(final UserRecommend data) {
        onRecommendLoaded(data);
    }

    /**
     * Empty hook that subclasses can override; it runs from onItemShown for each shown item.
     */
    protected void onRecommendLoaded(final UserRecommend data) {
    }

    protected void bindUserView(final UserRecommend recommend, final int position, final ItemViewHolder holder) {
        if (holder == null) {
            return;
        }
        // All text and image fields below are taken from this converted UserInfo rather than from
        // the recommendation directly, except the source label and the posts.
        final UserInfo userInfo = recommend.toUserInfo();
        if (holder.avatarImage != null) {
            holder.avatarImage.setImageURI(userInfo.avatarUrl);
        }

        // Only a change to followed is logged, never an unfollow; the position is made 1-based, so
        // the first row (position 0) is reported as "1", with label "sign_up" or "search" matching
        // the mode.
        FollowButtonHelper.setupFollowButton(holder.followButton, holder.followText, userInfo, new FollowButtonHelper.FollowActionListener() {
            @Override
            public void onFollowChanged(UserInfo userInfo, boolean isFollowed) {
                if (isFollowed) {
                    Integer prof_position = position + 1;
                    if (signUpMode) {
                        new RecommendFollowerEvent("follow", "sign_up", prof_position.toString(), recommend.source);
                    } else {
                        new RecommendFollowerEvent("follow", "search", prof_position.toString(), recommend.source);
                    }
                }
            }

            @Override
            public void onLoginSuccess() {
                // After a login that a follow tap triggered, the button is clicked again so the
                // follow the user asked for is carried out.
                holder.followButton.performClick();
            }
        });

        if (holder.titleText != null) {
            holder.titleText.setText(userInfo.displayName);
        }

        if (holder.subtitleText != null) {
            holder.subtitleText.setText(userInfo.uniqueId);
            // Hidden when the unique id is empty so the row does not keep a blank line.
            holder.subtitleText.setVisibility(StringUtils2.isEmpty(userInfo.uniqueId) ? View.GONE : View.VISIBLE);
        }
        if (holder.followCount != null && userInfo.followerCount != null) {
            // Locale.US with "%,d" gives comma grouping, e.g. 12345 becomes "12,345"; when the
            // count is null the text is left unchanged.
            holder.followCount.setText(String.format(Locale.US, "%,d", userInfo.followerCount));
        }
        if (holder.sourceText != null) {
            String recommendSource = recommend.getSourceText();
            holder.sourceText.setText(recommendSource);
            holder.sourceText.setVisibility(StringUtils2.isEmpty(recommendSource) ? View.GONE : View.VISIBLE);
        }

        if (holder.postsGrid != null) {
            // A fresh PostAdapter is built on every bind, so the strip always shows this
            // recommendation's posts; a null post list leaves it empty.
            final PostAdapter postAdapter = new PostAdapter(activity);
            List<UserRecommend.Post> posts = recommend.post;
            if (posts != null) {
                postAdapter.addAll(posts);
            }
            holder.postsGrid.setAdapter(postAdapter);

            holder.postsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    // Looks the post up by its position in this row's own adapter, not the outer
                    // list.
                    UserRecommend.Post post = postAdapter.getItem(pos);
                    if (post != null) {
                        Intents.openPost(activity, Defaults.orZero(post.post_id), true, 0, "", "", "Recommend");
                    }
                }
            });
        }
    }

    @Override
    protected NetworkCommon.PageResult<UserRecommend> loadRemotePage(int start, int count, boolean forceRefresh) {
        final PromisedTask<?, ?, NetworkCommon.PageResult<UserRecommend>> task;
        // Without a signed-in user there is nothing to request, and null is returned.
        if (userId == null) {
            return null;
        } else {
            final String mode = signUpMode ? "signup" : "search";
            task = NetworkUser.listRecommendUsers(mode, userId, start, count, false).then(new PromisedTask<NetworkUser.RecommandUserResult, Void, NetworkCommon.PageResult<UserRecommend>>() {
                @Override
                protected void onProgress(int progress) {
                    super.onProgress(progress);
                }

                @Override
                protected NetworkCommon.PageResult<UserRecommend> run(NetworkUser.RecommandUserResult mResult) {
                    if (mResult != null) {
                        NetworkCommon.PageResult<UserRecommend> result = mResult.toPage();
                        // Filter out followed users
                        if (result.results != null) {
                            // Removal works on a copy because removing from result.results while
                            // iterating it would throw ConcurrentModificationException.
                            ArrayList<UserRecommend> newList = new ArrayList<>(result.results);

                            for (UserRecommend item : result.results) {
                                if (FollowSuggestionAdapter.followedIds.contains(item.user_id)) {
                                    newList.remove(item);
                                }
                            }
                            // The filtered page can be shorter than count even when more users
                            // exist on the server.
                            result.results = newList;
                        }
                        return result;
                    }
                    // A null server response becomes an empty page rather than null.
                    return new NetworkCommon.PageResult<>();
                }
            });
        }

        try {
            // Returns the filtered page; on cancellation or task error the trace is printed and
            // null is returned below.
            return task.get();
        } catch (CancellationException | PromisedTask.TaskError e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    public void setFollowed(long userId, boolean isFollowed) {
        for (UserRecommend userRecommend : items) {
            // The null check stops unboxing a null user_id; every matching row is updated and each
            // match triggers a full refresh.
            if (userRecommend.user_id != null && userRecommend.user_id == userId) {
                userRecommend.mIsFollowed = isFollowed;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The resource id 0 passed to the base is never used for inflation because getView inflates
     * its own post layout.
     */
    public static class PostAdapter extends ArrayAdapter<UserRecommend.Post> {
        private LayoutInflater inflater;
        private int layoutRes;

        public PostAdapter(Activity activity) {
            super(activity, 0);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutRes = R.layout.bc_view_item_user_recommendation_post;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when one is given and only inflates when none is available.
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, parent, false);
            }
            UserRecommend.Post post = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.bcr_post_image);
            if (image != null && post != null) {
                image.setImageURI(post.post_img);
            }
            return convertView;
        }
    }
}
